package com.beldetia.purecam;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.beldetia.purecam";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "AWS_OFFICAL_AES256";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.0-53";
  public static final String AES_KEY = "YOUR_AES_KEY_PLACEHOLDER";
  public static final String SERVER_URL = "http://cam-server.example/app/api";
  public static final String THUMB_URL = "http://cam-server.example/app/";
  public static final Boolean isEncrypt = true;
}
