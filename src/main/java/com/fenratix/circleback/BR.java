package com.fenratix.circleback;

/**
 * Data-binding variable ids, as the binding compiler would generate them; they match the
 * mapper's InnerBrLookup.
 */
public class BR {
  public static final int _all = 0;

  public static final int clicker = 1;

  public static final int fragment = 2;

  public static final int index = 3;

  public static final int item = 4;

  public static final int itemClickListener = 5;

  public static final int model = 6;

  public static final int settingClicker = 7;
}
