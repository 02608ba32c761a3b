package com.galmevia.app;

/** The subset of the generated resource ids this app uses, named as aapt names them. */
public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher;

    static {
      ic_launcher = 0x7f010000;
    }
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules;
    public static int extraction_rules;

    static {
      backup_rules = 0x7f020000;
      extraction_rules = 0x7f020001;
    }
  }
}
