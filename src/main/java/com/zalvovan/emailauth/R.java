package com.zalvovan.emailauth;

public final class R {
    private R() {}

    public static final class dimen {
        public static int nm_email_auth_dimmed_height = 2131099798;
        public static int nm_email_auth_dimmed_width = 2131099799;
        public static int nm_email_auth_recovery_close_button_height = 2131099800;
        public static int nm_email_auth_recovery_close_button_width = 2131099801;
        public static int nm_email_auth_recovery_confirm_button_height = 2131099802;
        public static int nm_email_auth_recovery_confirm_button_text_size = 2131099803;
        public static int nm_email_auth_recovery_description_margin_top = 2131099804;
        public static int nm_email_auth_recovery_email_gap = 2131099805;
        public static int nm_email_auth_recovery_email_padding_left = 2131099806;
        public static int nm_email_auth_recovery_email_padding_right = 2131099807;
        public static int nm_email_auth_recovery_email_text_size = 2131099808;
        public static int nm_email_auth_recovery_padding_horizontal = 2131099809;
        public static int nm_email_auth_recovery_padding_vertical = 2131099810;
        public static int nm_email_auth_recovery_width = 2131099811;
        public static int nm_email_auth_title_bar_height = 2131099812;
        public static int nm_email_auth_title_text_size = 2131099813;

        private dimen() {}
    }

    public static final class drawable {
        public static int nm_email_auth_back = 2131165335;
        public static int nm_email_auth_background_color = 2131165336;
        public static int nm_email_auth_close = 2131165337;
        public static int nm_email_auth_progressbar = 2131165338;

        public static int nm_email_auth_recovery = 2131165339;
        public static int nm_email_auth_recovery_drawable = 2131165340;
        public static int nm_email_auth_recovery_pressed = 2131165341;
        public static int nm_email_auth_recovery_text = 2131165342;
        public static int nm_email_auth_recovery_text_drawable = 2131165343;
        public static int nm_email_auth_recovery_text_pressed = 2131165344;

        private drawable() {}
    }

    public static final class id {
        public static int nm_email_auth_back = 2131230957;
        public static int nm_email_auth_button_stroke = 2131230958;
        public static int nm_email_auth_close = 2131230959;
        public static int nm_email_auth_dimmed = 2131230960;

        public static int nm_email_auth_error_layout = 2131230961;
        public static int nm_email_auth_inprogress_frame = 2131230962;
        public static int nm_email_auth_progressbar = 2131230963;

        public static int nm_email_auth_recovery_close = 2131230964;
        public static int nm_email_auth_recovery_confirm = 2131230965;
        public static int nm_email_auth_recovery_email_address = 2131230966;
        public static int nm_email_auth_recovery_email_address_sub = 2131230967;
        public static int nm_email_auth_title = 2131230968;
        public static int nm_email_auth_title_bar = 2131230969;
        public static int nm_email_auth_title_stroke = 2131230970;
        public static int nm_email_auth_webview = 2131230971;
        public static int nm_email_auth_webview_frame = 2131230972;

        private id() {}
    }
    public static final class layout {
        public static int nm_email_auth_authenticate_view = 2131427377;
        public static int nm_email_auth_recovery_view = 2131427378;

        private layout() {}
    }
    public static final class string {
        public static int nm_email_auth_auto_signin_fail_message = 2131624056;
        public static int nm_email_auth_back = 2131624057;
        public static int nm_email_auth_close = 2131624058;
        public static int nm_email_auth_recovery_confirm = 2131624059;
        public static int nm_email_auth_recovery_description = 2131624060;
        public static int nm_email_auth_recovery_title = 2131624061;

        private string() {}
    }
}
