package com.lorvenia.resumd;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_close_all = 2131165271;
        public static int ic_launcher = 2131165272;
        public static int ic_settings = 2131165273;
        public static int pill_button = 2131165336;
        public static int pill_button_noborder = 2131165337;
        public static int resumd_banner = 2131165338;
        public static int resumd_banner_inapp = 2131165339;
        public static int resumd_icon = 2131165340;
        public static int task_background = 2131165341;
        public static int task_background_selected = 2131165342;

        private drawable() {
        }
    }

    public static final class id {
        public static int backButton = 2131296330;
        public static int bannerImage = 2131296335;
        public static int checkUpdatesButton = 2131296359;
        public static int closeAllButton = 2131296365;
        public static int closeButton = 2131296366;
        public static int enableAccessibilityButton = 2131296403;
        public static int gridModeToggle = 2131296418;
        public static int menuAppIcon = 2131296516;
        public static int menuTitle = 2131296517;
        public static int pinButton = 2131296537;
        public static int recyclerView = 2131296547;
        public static int settingsButton = 2131296575;
        public static int taskIcon = 2131296604;
        public static int taskLabel = 2131296605;
        public static int titleText = 2131296614;
        public static int triggerButtonToggle = 2131296624;
        public static int triggerTypeToggle = 2131296625;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_recents = 2131492892;
        public static int dialog_app_menu = 2131492894;
        public static int dialog_settings = 2131492895;
        public static int item_task = 2131492896;

        private layout() {
        }
    }

    public static final class string {
        public static int accessibility_description = 2131623963;
        public static int app_name = 2131623965;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Resumd = 2131689782;
        public static int Theme_Resumd_Transparent = 2131689783;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 2131886080;

        private xml() {
        }
    }
}
