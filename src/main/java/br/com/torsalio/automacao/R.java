package br.com.torsalio.automacao;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;

        private color() {
        }
    }

    public static final class drawable {
        public static int action_exit = 0x7f020000;
        public static int action_history = 0x7f020001;
        public static int action_home = 0x7f020002;
        public static int action_password = 0x7f020003;
        public static int action_refresh = 0x7f020004;
        public static int action_settings = 0x7f020005;
        public static int data_system_logo = 0x7f020006;
        public static int ic_notification = 0x7f020007;
        public static int login_eye = 0x7f020008;
        public static int login_user = 0x7f020009;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_foreground = 0x7f030001;
        public static int ic_launcher_round = 0x7f030002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int sac_local_ca = 0x7f040000;

        private raw() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f060000;

        private xml() {
        }
    }
}
