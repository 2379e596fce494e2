package cn.seldanix.dyload_booter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
