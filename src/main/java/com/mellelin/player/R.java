package com.mellelin.player;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034736;
        public static int purple_500 = 2131034737;
        public static int purple_700 = 2131034738;
        public static int teal_200 = 2131034751;
        public static int teal_700 = 2131034752;
        public static int title = 2131034753;
        public static int white = 2131034756;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;
        public static int ulook256 = 2131165407;
        public static int ulook_f1024 = 2131165408;

        private drawable() {
        }
    }

    public static final class id {
        public static int svVideo = 2131231143;
        public static int textEdit = 2131231160;
        public static int textureView = 2131231175;
        public static int videoView = 2131231198;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int hanzi = 2131689472;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Mellelin = 2131821154;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
