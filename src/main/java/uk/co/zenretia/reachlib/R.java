package uk.co.zenretia.reachlib;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0700c3;
    }
    public static final class string {
        public static final int app_name=0x7f0d004c;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0e0006;
        public static final int AppTheme=0x7f0e0007;
    }
}
