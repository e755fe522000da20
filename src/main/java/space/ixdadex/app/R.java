package space.ixdadex.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 2131165298;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher            = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_monochrome = 2131492867;
        public static int ic_launcher_round      = 2131492868;
    }

    public static final class color {
        private color() {}

        public static int notification = 2131034188;
    }

    public static final class id {
        private id() {}

        public static int retryButton   = 2131230844;
        public static int offlineScreen = 2131230836;
        public static int swipeRefresh  = 2131230876;
        public static int progressBar   = 2131230839;
        public static int webView       = 2131230911;
        public static int rootLayout    = 2131230847;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}

        public static int google_app_id                       = 2131623992;
        public static int gcm_defaultSenderId                 = 2131623990;
        public static int google_api_key                      = 2131623991;
        public static int google_crash_reporting_api_key      = 2131623993;
        public static int google_storage_bucket               = 2131623994;
        public static int project_id                          = 2131623995;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131820544;
    }
}
