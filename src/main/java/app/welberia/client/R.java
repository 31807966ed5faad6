package app.welberia.client;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int welberia_vpn_enabled = 2130903043;

        private bool() {
        }
    }

    public static final class drawable {
        public static int welberia_icon_background = 2131099766;
        public static int welberia_icon_foreground = 2131099767;
        public static int welberia_tv_banner = 2131099768;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131492892;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_WelbeRia = 2131558669;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131689472;
        public static int update_file_paths = 2131689473;

        private xml() {
        }
    }
}
