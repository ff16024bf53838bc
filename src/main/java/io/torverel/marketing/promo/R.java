package io.torverel.marketing.promo;

public final class R {
    private R() {}

    public static final class dimen {
        private dimen() {}

        public static final int mm_marketing_promo_modal_content_padding_horizontal = 0x7f0703ed;
        public static final int mm_marketing_promo_modal_corner_radius = 0x7f0703ee;
        public static final int mm_marketing_promo_modal_image_padding_top = 0x7f0703ef;
        public static final int mm_marketing_promo_modal_single_button_mode_padding_bottom = 0x7f0703f0;
        public static final int mm_marketing_promo_modal_single_button_mode_padding_bottom_with_disclaimer = 0x7f0703f1;
    }

    public static final class drawable {
        private drawable() {}

        public static final int mm_marketing_promo_close = 0x7f080221;
    }

    public static final class id {
        private id() {}

        public static final int bottom_content_container = 0x7f0a011d;
        public static final int buttons_container = 0x7f0a0169;
        public static final int close_button = 0x7f0a0193;
        public static final int content_container = 0x7f0a01b5;
        public static final int disclaimer_text = 0x7f0a01e2;
        public static final int features_container = 0x7f0a0270;
        public static final int header_image = 0x7f0a02b5;
        public static final int header_title_text = 0x7f0a02b9;
        public static final int image_view = 0x7f0a030a;
        public static final int left_button = 0x7f0a0340;
        public static final int left_button_text = 0x7f0a0341;
        public static final int legal_info_text = 0x7f0a0344;
        public static final int privacy_policy_text = 0x7f0a04b4;
        public static final int promo_button = 0x7f0a04bd;
        public static final int promo_button_text = 0x7f0a04be;
        public static final int promo_price_text = 0x7f0a04bf;
        public static final int promo_title_text = 0x7f0a04c0;
        public static final int restore_button = 0x7f0a04db;
        public static final int restore_button_text = 0x7f0a04dc;
        public static final int right_button = 0x7f0a04e3;
        public static final int right_button_text = 0x7f0a04e4;
        public static final int subtitle_text = 0x7f0a0586;
        public static final int terms_and_privacy_divider = 0x7f0a05aa;
        public static final int terms_of_service_text = 0x7f0a05ab;
        public static final int title_text = 0x7f0a05da;
    }

    public static final class layout {
        private layout() {}

        public static final int mm_marketing_promo_dialog_fragment = 0x7f0d00c8;
        public static final int mm_marketing_promo_feature = 0x7f0d00c9;
        public static final int mm_marketing_promo_modal_dialog_fragment = 0x7f0d00ca;
    }

    public static final class string {
        private string() {}

        public static final int mm_marketing_promo_price_monthly = 0x7f13019e;
        public static final int mm_marketing_promo_price_weekly = 0x7f13019f;
        public static final int mm_marketing_promo_price_yearly = 0x7f1301a0;
        public static final int mm_marketing_promo_renews_at = 0x7f1301a1;
    }

    public static final class style {
        private style() {}

        public static final int mm_marketing_promo_dialog_fragment = 0x7f1405ac;
        public static final int mm_marketing_promo_modal_dialog_fragment = 0x7f1405ad;
    }
}
