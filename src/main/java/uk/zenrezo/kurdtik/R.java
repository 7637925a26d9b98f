package uk.zenrezo.kurdtik;

public final class R {
    private R() {}

    public static final class color {
        public static int kt_background = 2130837517;
        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_kurdtik = 2130968597;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131361792;
        public static int channel_general = 2131361793;
        public static int channel_live = 2131361794;
        private string() {}
    }

    public static final class style {
        public static int KurdTikTheme = 2131427328;
        private style() {}
    }
}
