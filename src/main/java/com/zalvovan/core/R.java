package com.zalvovan.core;

public final class R {
    private R() {}

    public static final class dimen {
        public static int uiview_gnb_height = 2131099891;
        public static int uiview_gnb_left_button_width = 2131099892;
        public static int uiview_gnb_right_button_width = 2131099893;

        private dimen() {}
    }
    public static final class drawable {
        public static int nm_dialog_background = 2131165332;
        public static int nm_dialog_left_button = 2131165333;
        public static int nm_dialog_right_button = 2131165334;

        public static int nm_network_error_character = 2131165346;
        public static int nm_progress = 2131165347;
        public static int nm_promotion_checkbox = 2131165348;
        public static int nm_promotion_checkbox_checked = 2131165349;
        public static int nm_promotion_checkbox_drawable = 2131165350;
        public static int nm_promotion_close_button = 2131165351;
        public static int nm_promotion_close_button_drawable = 2131165352;
        public static int nm_promotion_close_button_pressed = 2131165353;
        public static int nm_promotion_progressbar = 2131165354;
        public static int nm_promotion_progressbar_1 = 2131165355;
        public static int nm_promotion_progressbar_2 = 2131165356;
        public static int nm_promotion_progressbar_3 = 2131165357;
        public static int nm_promotion_progressbar_4 = 2131165358;
        public static int nm_promotion_title_background = 2131165359;

        private drawable() {}
    }
    public static final class id {
        public static int dialog_left_button = 2131230857;
        public static int dialog_message_text = 2131230858;
        public static int dialog_right_button = 2131230859;

        private id() {}
    }
    public static final class layout {
        public static int nm_confirm_dialog_no_titlebar = 2131427376;
        public static int nm_network_error = 2131427380;

        private layout() {}
    }
    public static final class string {
        public static int nm_failed_to_purchase = 2131624062;
        public static int nm_promotion_not_show_today = 2131624072;
        public static int nm_promotion_unexpected_error = 2131624073;

        public static int nm_uiview_download_game_cancle = 2131624096;
        public static int nm_uiview_download_game_confirm = 2131624097;
        public static int nm_uiview_download_game_desc = 2131624098;
        public static int nm_uiview_network_error = 2131624099;
        public static int nm_uiview_ok = 2131624100;
        public static int nm_uiview_start_game_cancle = 2131624101;
        public static int nm_uiview_start_game_confirm = 2131624102;
        public static int nm_uiview_start_game_desc = 2131624103;
        public static int nm_uiview_upload_extension_error = 2131624104;
        public static int nm_uiview_upload_size_error = 2131624105;

        private string() {}
    }
}
