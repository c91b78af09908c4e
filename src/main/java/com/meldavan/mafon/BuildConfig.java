package com.meldavan.mafon;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
