package com.dornenex.android.stockquantity;

/**
 *
 * BuildConfig.java
 *
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
}
