package com.ralnevex.rar;

import android.content.Intent;

// An activity that takes command results handed on after an interstitial closes.
public interface onResult
{
  void onCommandResult(int requestCode,int resultCode,Intent data);
}
