package net.zalvovan.m.billing.raven;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int nm_iap_deeplink_failed_to_purchase = 0x7f0e007f;
        public static int nm_iap_deeplink_ok = 0x7f0e0080;
        public static int nm_iap_deeplink_pending_purchase = 0x7f0e0081;
        public static int nm_iap_deeplink_purchase_amount_limit = 0x7f0e0082;
        public static int nm_iap_deeplink_purchase_inspection = 0x7f0e0083;
        public static int nm_iap_deeplink_purchase_max_number = 0x7f0e0084;
        public static int nm_iap_deeplink_purchase_max_number_purchase = 0x7f0e0085;
        public static int nm_iap_deeplink_purchase_not_receive = 0x7f0e0086;
        public static int nm_iap_deeplink_purchase_unavailable_time = 0x7f0e0087;
    }
}
