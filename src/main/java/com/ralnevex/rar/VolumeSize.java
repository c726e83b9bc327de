package com.ralnevex.rar;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.gpt.winrar.R;

import java.util.Arrays;

/**
 * A volume size typed as a number with a unit chosen from bytes, KB, MB and GB.
 */
public class VolumeSize
{
  private static final long[] UNITS={1,1024,1024*1024,1024*1024*1024};

  // Offers usual volume sizes, in the unit the spinner shows.
  public static void fillVolSizeList(Activity activity,AutoCompleteTextView sizeView,Spinner unitView)
  {
    sizeView.setAdapter(new ArrayAdapter<String>(activity,android.R.layout.simple_dropdown_item_1line,
        Arrays.asList("10","100","700","1000","4000")));
  }

  public static void fillVolItemList(Activity activity,Spinner unitView)
  {
    ArrayAdapter<String> adapter=new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item,
        new String[]{StrF.st(R.string.b),StrF.st(R.string.kb),StrF.st(R.string.mb),StrF.st(R.string.gb)});
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    unitView.setAdapter(adapter);
    unitView.setSelection(2);
  }

  // Shows size in the largest unit that divides it exactly.
  public static void setVolSizeValue(EditText sizeView,Spinner unitView,long size)
  {
    int unit=UNITS.length-1;
    while (unit>0 && size%UNITS[unit]!=0)
      unit--;
    sizeView.setText(size==0 ? "" : Long.toString(size/UNITS[unit]));
    unitView.setSelection(size==0 ? 2 : unit);
  }

  // The size in bytes, or 0 when the field holds no number.
  public static long getVolSize(EditText sizeView,Spinner unitView)
  {
    try
    {
      double value=Double.parseDouble(sizeView.getText().toString().trim());
      return (long)(value*UNITS[unitView.getSelectedItemPosition()]);
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }
}
