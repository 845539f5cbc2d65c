/*
 * Holds compile-time constants that describe a release, non-debug build of this module, for other
 * code to read.
 */
package app.optional.udp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class UdpImplBuildConfig {
  /**
   * Since this constant is false, any `if (DEBUG)` branch is dropped at compile time.
   */
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bytedance.ttgame.module.udp.impl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "i18n";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.7.0-alpha99";
  public static final String SDK_VERSION_NAME = "2.7.0-alpha99";
}
