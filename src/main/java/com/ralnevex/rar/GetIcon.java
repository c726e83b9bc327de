package com.ralnevex.rar;

import com.gpt.winrar.R;

/**
 * Picks the list icon of an item: folder, archive or other file. Icons are plain resources, so
 * nothing is loaded in the background; setDisableBackground only records the activity's state.
 */
public enum GetIcon
{
  INSTANCE;

  private boolean lightTheme;
  boolean backgroundDisabled;

  public static GetIcon getInstance()
  {
    return INSTANCE;
  }

  public void setConfig()
  {
    lightTheme=SystemF.isLightTheme();
  }

  public void setDisableBackground(boolean disable)
  {
    backgroundDisabled=disable;
  }

  public void onActivityRecreate()
  {
    setConfig();
  }

  public int getIcon(ListItem item)
  {
    if (item.dir)
      return R.drawable.ic_small_folder_open;
    if (PathF.isArcName(item.name))
      return R.drawable.ic_small_rar;
    return lightTheme ? R.drawable.ic_small_file_light : R.drawable.ic_small_file;
  }
}
