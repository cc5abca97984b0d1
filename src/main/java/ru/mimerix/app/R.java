package ru.mimerix.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070064;
        public static int ic_launcher_foreground = 0x7f070065;
        public static int ic_launcher_mono = 0x7f070066;
        public static int ic_stat_lampa = 0x7f070067;
        public static int lampa_mark = 0x7f070069;
        public static int splash = 0x7f070077;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050038;
        public static int lampaNight = 0x7f050039;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class raw {
        private raw() {}

        /** Короткий свой сигнал сообщения — на канале {@link Notices#MSG}. */
        public static int lampa_message = 0x7f0d0000;
        /** Мелодия входящего звонка — её проигрывает {@link Ringer}. */
        public static int lampa_ring = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0024;
        public static int package_name = 0x7f0e0026;
        public static int title_activity_main = 0x7f0e0029;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        public static int network_security_config = 0x7f110002;
    }
}
