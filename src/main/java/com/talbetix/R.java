package com.talbetix;

public final class R {
    private R() {}

    public static final class id {
        public static int refreshButton = 0x7f08015f;
        public static int boardSpinner = 0x7f08005b;
        public static int deviceSpinner = 0x7f08008c;
        public static int eraseCheck = 0x7f0800a9;
        public static int firmwareText = 0x7f0800b3;
        public static int pickButton = 0x7f080151;
        public static int flashButton = 0x7f0800ba;
        public static int statusText = 0x7f0801a1;
        public static int progressBar = 0x7f080159;
        public static int logText = 0x7f0800e9;
        public static int bgImage = 0x7f080059;

        public static int dynamicFields = 0x7f08009c;
        public static int form = 0x7f0800be;
        public static int presetSpinner = 0x7f080156;
        public static int presetSource = 0x7f080155;

        public static int freqEdit = 0x7f0800c0;
        public static int bwSpinner = 0x7f08005f;
        public static int sfSpinner = 0x7f080182;
        public static int crSpinner = 0x7f08007c;

        public static int deviceText = 0x7f08008d;
        public static int infoText = 0x7f0800d8;
        public static int statsText = 0x7f0801a0;

        public static int connectButton = 0x7f080074;
        public static int configButton = 0x7f080072;

        public static int saveButton = 0x7f080168;
        public static int saveRebootButton = 0x7f08016a;
        public static int autoStatsSwitch = 0x7f080053;

        // config extras
        public static int advertButton = 0x7f080044;

        // Runtime profile UI
        public static int profileText = 0x7f080158;
        public static int applyProfileButton = 0x7f08004b;
        public static int saveProfileButton = 0x7f080169;

        public static int baudSpinner = 0x7f080056;
        public static int offsetSpinner = 0x7f08014a;
        public static int headerSpace = 0x7f0800c9;

        public static int statsButton = 0x7f08019f;
        public static int syncClockCheck = 0x7f0801a6;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001d;
        public static int activity_config = 0x7f0b001c;

        private layout() {}
    }

    public static final class xml {
        public static int device_filter = 0x7f120000;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class drawable {
        public static int bg_mesh = 0x7f070079;
        public static int panel_bg = 0x7f0700e2;

        private drawable() {}
    }

    public static final class color {
        public static int bg_dark = 0x7f050021;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_TalbeTix = 0x7f100227;

        private style() {}
    }

}
