package com.ralnevex.rar;

public class Def
{
  // Kinds of password request: a file inside an archive, a whole archive, or one for new archives.
  public enum UIPASSWORD_TYPE { UIPASSWORD_GLOBAL, UIPASSWORD_FILE, UIPASSWORD_ARCHIVE }
}
