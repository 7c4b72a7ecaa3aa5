package com.beltavel.app;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int backend_url = 0x7f030001;
    }
    public static final class mipmap { public static final int ic_launcher = 0x7f020000; }
    public static final class drawable {
        public static final int ic_background = 0x7f010000;
        public static final int ic_foreground = 0x7f010001;
        public static final int sm_logo = 0x7f010002;
    }
    public static final class style { public static final int AppTheme = 0x7f040000; }
}
