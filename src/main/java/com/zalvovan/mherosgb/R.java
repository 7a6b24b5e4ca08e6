package com.zalvovan.mherosgb;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int com_cynovia_common_log_debug = 2130968578;
        public static int useController_Promotion = 2130968583;
        public static int useDimmed_Promotion = 2130968584;
        public static int useNotShowToday_Promotion = 2130968585;
        public static int useProgressBar_Promotion = 2130968586;
        public static int useRotation_Promotion = 2130968587;
        public static int useTitleBar_Promotion = 2130968588;

        private bool() {
        }
    }

    public static final class color {
        public static int mol_gray = 2131034213;
        public static int mol_input_txtcolor = 2131034214;
        public static int mol_opertor = 2131034215;
        public static int mol_pink = 2131034216;
        public static int mol_red = 2131034217;
        public static int mol_white = 2131034218;

        private color() {
        }
    }

    public static final class dimen {
        public static int mol_activity_horizontal_margin = 2131099772;
        public static int mol_activity_vertical_margin = 2131099773;
        public static int mol_dialog_width = 2131099774;
        public static int mol_info_height = 2131099775;
        public static int mol_input_error_height = 2131099776;
        public static int mol_item_small_text = 2131099777;
        public static int mol_item_text = 2131099778;
        public static int mol_line_distance = 2131099779;
        public static int mol_line_pad_top = 2131099780;
        public static int mol_line_padding = 2131099781;
        public static int mol_line_padding_small = 2131099782;
        public static int mol_login_pin_height = 2131099783;
        public static int mol_padding_dialog_width = 2131099784;
        public static int mol_pay_line_height = 2131099785;
        public static int mol_payment_dialog_height = 2131099786;
        public static int mol_payment_minute = 2131099787;
        public static int mol_payment_state = 2131099788;
        public static int mol_pb_size = 2131099789;
        public static int mol_pb_wait_height = 2131099790;
        public static int mol_select_itme_height = 2131099791;
        public static int mol_select_wallet_height = 2131099792;
        public static int mol_title_botton_padding = 2131099793;
        public static int mol_title_text = 2131099794;
        public static int mol_title_text_width = 2131099795;
        public static int mol_wallet_select_dialog_height = 2131099796;
        public static int mold_padding = 2131099797;

        private dimen() {
        }
    }

    public static final class id {
        public static int alter_msg = 2131230790;
        public static int balance_state = 2131230802;
        public static int descriptionId = 2131230855;
        public static int folder = 2131230885;
        public static int folder_content = 2131230886;
        public static int folder_image = 2131230887;
        public static int isfolder = 2131230913;
        public static int login_info = 2131230928;
        public static int mol_affirm = 2131230933;
        public static int mol_cancel = 2131230934;
        public static int mol_description = 2131230935;
        public static int mol_despair = 2131230936;
        public static int mol_email = 2131230937;
        public static int mol_is_banlance = 2131230938;
        public static int mol_is_selected = 2131230939;
        public static int mol_login = 2131230940;
        public static int mol_money_type = 2131230941;
        public static int mol_pay_points = 2131230942;
        public static int mol_pin_input = 2131230943;
        public static int mol_wallet_email = 2131230944;
        public static int mol_wallet_info = 2131230945;
        public static int mol_wallet_pay = 2131230946;
        public static int mol_wallet_pays = 2131230947;
        public static int mol_wallet_pwd = 2131230948;
        public static int mol_wallet_title_line = 2131230949;
        public static int mol_you_need_points = 2131230950;
        public static int mol_you_own_points = 2131230951;
        public static int money_type = 2131230952;
        public static int other_wallets = 2131231040;
        public static int other_wallets_btn = 2131231041;
        public static int pay_toall_money = 2131231050;
        public static int pin_code = 2131231052;
        public static int point_opertor = 2131231053;
        public static int progress = 2131231059;
        public static int selectorList = 2131231093;
        public static int serial_no = 2131231094;
        public static int total_money_points = 2131231148;
        public static int unitySurfaceView = 2131231159;
        public static int wallet_select_list = 2131231169;

        private id() {
        }
    }

    public static final class layout {
        public static int mol_msg_dialog = 2131427369;
        public static int mol_pin_input_dialog = 2131427370;
        public static int mol_wait_dialog = 2131427371;
        public static int mol_wall_login = 2131427372;
        public static int mol_wall_pay = 2131427373;
        public static int mol_wall_select = 2131427374;
        public static int mol_wallet_select_item = 2131427375;
        public static int seed9_empty_activity = 2131427421;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int zalvovan = 2131558403;
        public static int sheep = 2131558404;
        public static int whistle = 2131558405;

        private raw() {
        }
    }

    public static final class string {
        public static int GOOGLE_CLIENT_ID = 2131623936;
        public static int GOOGLE_CLIENT_SECRET = 2131623937;
        public static int app_name = 2131623966;
        public static int default_web_client_id = 2131624028;
        public static int emailauth_client_id = 2131624029;
        public static int facebook_app_id = 2131624031;
        public static int facebook_client_token = 2131624032;
        public static int fb_login_protocol_scheme = 2131624033;
        public static int firebase_database_url = 2131624035;
        public static int game_view_content_description = 2131624036;
        public static int gamehelper_app_misconfigured = 2131624037;
        public static int gamehelper_license_failed = 2131624038;
        public static int gamehelper_sign_in_failed = 2131624039;
        public static int gamehelper_unknown_error = 2131624040;
        public static int gcm_defaultSenderId = 2131624041;
        public static int gms_app_id = 2131624042;
        public static int google_api_key = 2131624043;
        public static int google_app_id = 2131624044;
        public static int google_crash_reporting_api_key = 2131624045;
        public static int google_storage_bucket = 2131624046;
        public static int mol_app_name = 2131624047;
        public static int mol_cancle = 2131624048;
        public static int mol_expense = 2131624049;
        public static int mol_login = 2131624050;
        public static int mol_ok = 2131624051;
        public static int mol_pay_no = 2131624052;
        public static int mol_pay_text = 2131624053;
        public static int mol_pay_yes = 2131624054;
        public static int mol_total_money = 2131624055;
        public static int project_id = 2131624123;
        public static int strokeColor_Promotion = 2131624129;

        private string() {
        }
    }

    public static final class style {
        public static int BaseUnityTheme = 2131689635;
        public static int UnityThemeSelector = 2131689793;
        public static int UnityThemeSelector_Translucent = 2131689794;
        public static int mol_myDialog = 2131689879;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131820548;
        public static int nmconfiguration = 2131820549;
        public static int nmplugin = 2131820550;

        private xml() {
        }
    }
}
