package com.miretor.firereceiver;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int google_oauth_client_id = 2131623972;
        public static int google_oauth_client_secret = 2131623973;
        public static int microsoft_oauth_client_id = 2131624012;
        public static int microsoft_oauth_tenant = 2131624013;
        public static int option_cast = 2131624014;
        public static int option_google_drive = 2131624015;
        public static int option_onedrive = 2131624016;
        public static int status_idle = 2131624020;
        public static int status_playing = 2131624021;

        private string() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {
        }
    }

    public static final class drawable {
        public static int app_banner = 2131165263;
        public static int ic_launcher = 2131165278;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_cast_status = 2131492892;
        public static int activity_device_signin = 2131492893;
        public static int activity_drive_browse = 2131492894;
        public static int activity_drive_player = 2131492895;
        public static int activity_main = 2131492896;
        public static int activity_photo_viewer = 2131492897;
        public static int activity_player = 2131492898;
        public static int activity_slide_viewer = 2131492899;
        public static int activity_webview = 2131492900;

        private layout() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_Leanback = 2131689478;
        public static int AppTheme_Player = 2131689479;

        private style() {
        }
    }

    public static final class id {
        public static int appTitleText = 2131296329;
        public static int bufferingText = 2131296351;
        public static int castOptionButton = 2131296356;
        public static int checkUpdateButton = 2131296360;
        public static int deviceNameText = 2131296398;
        public static int deviceSignInCode = 2131296399;
        public static int deviceSignInInstructions = 2131296400;
        public static int deviceSignInStatus = 2131296401;
        public static int deviceSignInTitle = 2131296402;
        public static int driveFileList = 2131296405;
        public static int drivePlayerStatusText = 2131296406;
        public static int driveSignInButton = 2131296407;
        public static int driveStatusText = 2131296408;
        public static int driveSurfaceView = 2131296409;
        public static int driveTitleText = 2131296410;
        public static int googleDriveOptionButton = 2131296411;
        public static int ipAddressText = 2131296469;
        public static int oneDriveOptionButton = 2131296540;
        public static int photoImageView = 2131296545;
        public static int photoStatusText = 2131296546;
        public static int portText = 2131296553;
        public static int slideImageView = 2131296588;
        public static int slidePageText = 2131296589;
        public static int slideStatusText = 2131296590;
        public static int slideWebView = 2131296591;
        public static int statusText = 2131296599;
        public static int videoView = 2131296638;
        public static int webViewStatusText = 2131296646;

        private id() {
        }
    }
}
