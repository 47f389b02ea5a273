package vn.lanretra.app;

public final class R {
    private R() {}

    public static final class color {
        public static int bni_red = 0x7f060022;

        public static int bni_red_dark = 0x7f060023;

        public static int ic_launcher_background = 0x7f060043;

        public static int ink = 0x7f060044;

        public static int muted = 0x7f060051;

        public static int page_canvas = 0x7f060054;

        public static int white = 0x7f06006b;

        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_notify = 0x7f080076;

        private drawable() {}
    }

    public static final class id {
        public static int column = 0x7f09004a;

        public static int content = 0x7f09004b;

        public static int errorPanel = 0x7f090057;

        public static int fullscreen = 0x7f090060;

        public static int navBarScrim = 0x7f090074;

        public static int progress = 0x7f09007e;

        public static int refresh = 0x7f090082;

        public static int retryButton = 0x7f090084;

        public static int root = 0x7f090087;

        public static int statusBarScrim = 0x7f0900a3;

        public static int webView = 0x7f0900c8;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_foreground = 0x7f0d0001;

        public static int ic_launcher_round = 0x7f0d0002;

        public static int ic_splash_logo = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int choose_file = 0x7f0f0024;
        public static int download_failed = 0x7f0f0039;
        public static int download_permission = 0x7f0f003a;
        public static int download_started = 0x7f0f003b;
        public static int gcm_defaultSenderId = 0x7f0f0044;
        public static int google_api_key = 0x7f0f0048;
        public static int google_app_id = 0x7f0f0049;
        public static int google_crash_reporting_api_key = 0x7f0f004a;
        public static int google_storage_bucket = 0x7f0f004b;

        public static int no_app = 0x7f0f004c;

        public static int notification_channel = 0x7f0f004d;

        public static int offline_message = 0x7f0f004e;

        public static int offline_title = 0x7f0f004f;

        public static int project_id = 0x7f0f0050;

        public static int retry = 0x7f0f0051;

        public static int sync_done = 0x7f0f0054;

        public static int sync_started = 0x7f0f0055;

        private string() {}
    }

    public static final class style {
        public static int Theme_Bni = 0x7f100111;

        public static int Theme_Bni_Splash = 0x7f100112;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;

        public static int network_security_config = 0x7f120001;

        private xml() {}
    }
}
