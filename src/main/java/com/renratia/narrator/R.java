package com.renratia.narrator;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int acc_desc = 2131296256;
        public static int acc_summary = 2131296257;
        public static int app_name = 2131296261;
        public static int catalog_url = 2131296262;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_back = 2130968576;

        public static int ic_chevron = 2130968583;
        public static int ic_forward = 2130968584;
        public static int ic_launcher = 2130968585;
        public static int ic_notif = 2130968586;
        public static int ic_pause = 2130968587;
        public static int ic_play = 2130968588;
        public static int ic_volume = 2130968589;
        public static int ic_volume_high = 2130968590;
        public static int ic_volume_low = 2130968591;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility_service = 2131492864;
    }

    public static final class font {
        private font() {}

        public static int cairo_400 = 2131034112;
        public static int cairo_600 = 2131034113;
        public static int cairo_700 = 2131034114;
    }

    public static final class style {
        private style() {}

        public static int Theme_Narrator = 2131361806;
    }
}
