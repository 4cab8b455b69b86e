package com.pelnero.erp;

/**
 * Resource ids used by the code.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int navy = 2130837519;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968603;
        public static int splash_logo = 2130968617;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131492864;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131361792;
    }
}
