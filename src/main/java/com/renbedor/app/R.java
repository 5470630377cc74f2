package com.renbedor.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f020002;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_foreground = 0x7f080001;

        private mipmap() {}
    }
}
