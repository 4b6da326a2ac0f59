package com.jallarix.wechatshare;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int universalInput = 0x7f0800b0;
        public static int typeBadge = 0x7f0800ad;
        public static int statusText = 0x7f080092;
        public static int shareBtn = 0x7f080087;
        public static int clearBtn = 0x7f080046;
        public static int floatStatus = 0x7f080055;
        public static int floatStopBtn = 0x7f080056;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int float_window = 0x7f0b001e;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0f0000;
    }

    public static final class color {
        private color() {}
        public static int primary = 0x7f050044;
        public static int primary_white = 0x7f05004d;
        public static int float_bg = 0x7f050031;
        public static int stop_red = 0x7f050054;
    }
}
