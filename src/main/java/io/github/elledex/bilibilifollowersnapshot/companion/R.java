package io.github.elledex.bilibilifollowersnapshot.companion;

public final class R {
    private R() {
    }

    public static final class array {
        public static int export_mode_labels = 0x7f010000;

        private array() {
        }
    }

    public static final class color {
        public static int bili_blue = 0x7f020000;
        public static int panel_dark = 0x7f020001;
        public static int panel_text = 0x7f020002;
        public static int status_text = 0x7f020003;

        private color() {
        }
    }

    public static final class drawable {
        public static int button_primary = 0x7f030000;
        public static int button_secondary = 0x7f030001;
        public static int ic_launcher = 0x7f030002;

        private drawable() {
        }
    }

    public static final class id {
        public static int authorProfile = 0x7f040000;
        public static int chooseSavedFolder = 0x7f040001;
        public static int clearSavedFolder = 0x7f040002;
        public static int exportMode = 0x7f040003;
        public static int guidePanel = 0x7f040004;
        public static int guideText = 0x7f040005;
        public static int logoutSession = 0x7f040006;
        public static int nativeStatus = 0x7f040007;
        public static int officialAppLogin = 0x7f040008;
        public static int openFollowerPage = 0x7f040009;
        public static int pageProgress = 0x7f04000a;
        public static int privacyPolicy = 0x7f04000b;
        public static int reloadPage = 0x7f04000c;
        public static int rootLayout = 0x7f04000d;
        public static int savedFolderStatus = 0x7f04000e;
        public static int supportAuthor = 0x7f04000f;
        public static int toggleGuide = 0x7f040010;
        public static int webLogin = 0x7f040011;
        public static int webView = 0x7f040012;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f050000;
        public static int spinner_dropdown_item = 0x7f050001;
        public static int spinner_item = 0x7f050002;

        private layout() {
        }
    }

    public static final class string {
        public static int agree_and_start = 0x7f060000;
        public static int app_name = 0x7f060001;
        public static int author_profile = 0x7f060002;
        public static int choose_saved_folder = 0x7f060003;
        public static int clear_saved_folder = 0x7f060004;
        public static int close = 0x7f060005;
        public static int contact_support = 0x7f060006;
        public static int exit_app = 0x7f060007;
        public static int hide_guide = 0x7f060008;
        public static int login_with_official_app = 0x7f060009;
        public static int logout_session = 0x7f06000a;
        public static int open_author_profile = 0x7f06000b;
        public static int open_follower_page = 0x7f06000c;
        public static int privacy_consent_message = 0x7f06000d;
        public static int privacy_consent_title = 0x7f06000e;
        public static int privacy_policy_button = 0x7f06000f;
        public static int privacy_policy_full = 0x7f060010;
        public static int privacy_policy_title = 0x7f060011;
        public static int reload_page = 0x7f060012;
        public static int save_location = 0x7f060013;
        public static int saved_folder_choose_each_time = 0x7f060014;
        public static int saved_folder_default = 0x7f060015;
        public static int saved_folder_download = 0x7f060016;
        public static int saved_folder_not_selected = 0x7f060017;
        public static int saved_folder_selected = 0x7f060018;
        public static int show_guide = 0x7f060019;
        public static int status_starting = 0x7f06001a;
        public static int support_dialog_message = 0x7f06001b;
        public static int support_dialog_title = 0x7f06001c;
        public static int usage_guide = 0x7f06001d;
        public static int view_full_privacy = 0x7f06001e;
        public static int web_login = 0x7f06001f;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BiliFollowerCompanion = 0x7f070000;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f080000;
        public static int data_extraction_rules = 0x7f080001;

        private xml() {
        }
    }
}
