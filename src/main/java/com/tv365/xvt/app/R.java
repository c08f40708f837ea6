package com.tv365.xvt.app;

public final class R {

    private R() {}

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131558428;
        public static int activity_premium = 2131558430;
        public static int activity_main_tv = 2131558429;
        public static int activity_premium_tv = 2131558431;
        public static int activity_splash = 2131558432;
        public static int activity_splash_tv = 2131558433;
        public static int gesture_overlay = 2131558460;
        public static int player_overlay = 2131558535;
    }

    public static final class id {
        private id() {}

        public static int btnExit = 2131361903;
        public static int btnMinimize = 2131361905;
        public static int btnActivated = 2131361901;
        public static int btnNextChannel = 2131361906;
        public static int btnPrevChannel = 2131361907;
        public static int btnAspectRatio = 2131361902;
        public static int btnMedia3Quality = 2131361904;
        public static int playerView = 2131362249;
        public static int playerOverlay = 2131362248;
        public static int topBar = 2131362375;
        public static int txtQuality = 2131362394;
        public static int txtChannelName = 2131362391;
        public static int topPlayerControls = 2131362377;
        public static int buttonLayout = 2131361908;
        public static int brightnessOverlay = 2131361900;
        public static int volumeOverlay = 2131362417;
        public static int valueBrightness = 2131362402;
        public static int valueVolume = 2131362403;
        public static int progressBrightness = 2131362254;
        public static int progressVolume = 2131362255;
        public static int media3Container = 2131362148;

        public static int main = 2131362122;
        public static int webView = 2131362418;

        public static int imgQr = 2131362096;
        public static int cardQr = 2131361914;
        public static int txtDeviceCode = 2131362393;
        public static int txtStatus = 2131362395;

        public static int imgSplashLogo = 2131362097;
        public static int imgLogo = 2131362095;
        public static int txtTitle = 2131362396;
        public static int txtContact = 2131362392;

        public static int icon = 2131362088;
    }

    public static final class string {
        private string() {}

        public static int google_app_id = 2131820676;
        public static int google_crash_reporting_api_key = 2131820677;
        public static int google_api_key = 2131820675;
        public static int google_storage_bucket = 2131820678;
        public static int project_id = 2131820809;
        public static int gcm_defaultSenderId = 2131820674;
        public static int app_name = 2131820572;

        public static int exit_title = 2131820617;
        public static int exit_message = 2131820616;
        public static int loading = 2131820682;
        public static int yes = 2131820817;
        public static int no = 2131820803;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_TV365 = 2131886207;
        public static int Theme_TV365 = 2131886966;
        public static int Theme_TV365_Fullscreen = 2131886967;
    }

    public static final class color {
        private color() {}

        public static int white = 2131100628;
        public static int black = 2131099681;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_brightness_sun = 2131230959;
        public static int ic_volume_speaker = 2131230980;
        public static int ic_arrow_back_bold = 2131230958;
        public static int bg_back_button = 2131230842;
        public static int tv_button_focused = 2131231117;
        public static int tv_button_normal = 2131231118;
        public static int tv_button_selector = 2131231119;
        public static int bg_orange_button = 2131230843;
        public static int banner = 2131230841;
        public static int logo = 2131230981;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2132017154;
        public static int tv365_update_paths = 2132017161;
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int network_security_config = 2132017160;
    }
}
