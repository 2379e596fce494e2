package cn.seldanix.dyload_booter;

public final class R {
    public static final class attr {
    }

    public static final class array {
        public static final int splashscreen_status_loading_qcastcore = 2130837504;
    }
}
