package com.dorderia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
