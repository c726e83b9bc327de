package com.ralnevex.rar;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
