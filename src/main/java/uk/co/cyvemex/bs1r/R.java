package uk.co.cyvemex.bs1r;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int intro_logo_brazilian = 2131165282;
        public static int intro_logo_czech = 2131165283;
        public static int intro_logo_english = 2131165284;
        public static int intro_logo_french = 2131165285;
        public static int intro_logo_german = 2131165286;
        public static int intro_logo_italian = 2131165287;
        public static int intro_logo_japanese = 2131165288;
        public static int intro_logo_polish = 2131165289;
        public static int intro_logo_russian = 2131165290;
        public static int intro_logo_spanish = 2131165291;
        public static int intro_logo_turkish = 2131165292;
        public static int intro_reforged = 2131165293;
        public static int intro_reforged_japanese = 2131165294;
        public static int intro_reforged_russian = 2131165295;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int launcher_icon = 2131492864;
        public static int launcher_icon_background = 2131492865;
        public static int launcher_icon_foreground = 2131492866;
    }
    public static final class string {
        private string() {}
        public static int app_id = 2131558428;
        public static int app_name = 2131558429;
        public static int eos_login_protocol_scheme = 2131558438;
    }
    public static final class style {
        private style() {}
        public static int Theme_App_Splash = 2131624192;
    }
}
