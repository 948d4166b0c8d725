package com.zaldelin.tucky;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.cooper.etorm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "etormProduction";
  public static final int VERSION_CODE = 113;
  public static final String VERSION_NAME = "1.1.18-1-7ffc137";
  public static final String FLAVOR_branding = "etorm";
  public static final String FLAVOR_hub_numerique_env = "production";
  public static final boolean IS_CLOUD_SUBSCIPTION_ENABLED = true;
}
