package com.pubmatic.sdk.appopenad;

public final class R {
    private R() {
    }

    public static final class animator {
        public static final int pob_progress_animator = 2130837547;

        private animator() {
        }
    }

    public static final class color {
        public static final int pob_app_name_text_color = 2131100791;
        public static final int pob_app_open_header_bg = 2131100792;
        public static final int pob_background_white = 2131100793;
        public static final int pob_button_background = 2131100794;
        public static final int pob_button_pressed = 2131100795;
        public static final int pob_content_background = 2131100796;
        public static final int pob_custom_page_background_color = 2131100800;
        public static final int pob_forward_arrow_blue = 2131100801;
        public static final int pob_forward_arrow_color = 2131100802;
        public static final int pob_forward_text_color = 2131100803;
        public static final int pob_forward_text_gray = 2131100804;
        public static final int pob_semi_transparent_color = 2131100811;
        public static final int pob_spinner_background = 2131100813;

        private color() {
        }
    }

    public static final class dimen {
        public static final int pob_app_icon_margin_end = 2131166580;
        public static final int pob_app_icon_size = 2131166581;
        public static final int pob_app_name_max_width = 2131166582;
        public static final int pob_app_name_text_size = 2131166583;
        public static final int pob_content_padding = 2131166588;
        public static final int pob_continue_text_margin_end = 2131166589;
        public static final int pob_continue_text_size = 2131166590;
        public static final int pob_forward_arrow_margin_end = 2131166660;
        public static final int pob_forward_arrow_size = 2131166661;
        public static final int pob_forward_btn_margin_start = 2131166662;
        public static final int pob_forward_btn_padding_end = 2131166663;
        public static final int pob_forward_btn_padding_start = 2131166664;
        public static final int pob_forward_btn_size = 2131166665;
        public static final int pob_header_bottom_margin = 2131166666;
        public static final int pob_header_height = 2131166667;
        public static final int pob_header_item_spacing = 2131166668;
        public static final int pob_header_left_corner_radius = 2131166669;
        public static final int pob_header_padding = 2131166670;
        public static final int pob_header_padding_start = 2131166671;
        public static final int pob_header_right_corner_radius = 2131166672;
        public static final int pob_header_width = 2131166673;
        public static final int pob_loading_indicator_margin_end = 2131166687;
        public static final int pob_vector_icon_height = 2131166705;
        public static final int pob_vector_icon_width = 2131166706;
        public static final int pob_webview_corner_radius = 2131166707;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int pob_circular_progress_drawable = 2131231379;
        public static final int pob_header_rounded_background = 2131231384;
        public static final int pob_ic_forward_arrow_blue = 2131231392;
        public static final int pob_webview_rounded_background = 2131231406;

        private drawable() {
        }
    }

    public static final class id {
        public static final int pob_app_icon = 2131362940;
        public static final int pob_app_name = 2131362941;
        public static final int pob_app_open_forward_btn = 2131362942;
        public static final int pob_app_open_forward_icon = 2131362943;
        public static final int pob_content_container = 2131362945;
        public static final int pob_continue_to_app = 2131362946;
        public static final int pob_header_action_container = 2131362958;
        public static final int pob_header_container = 2131362959;
        public static final int pob_loading_indicator = 2131362966;

        private id() {
        }
    }

    public static final class layout {
        public static final int pob_app_open_ad_container = 2131558713;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131951681;
        public static final int pob_app_icon_description = 2131952206;
        public static final int pob_continue_to_app = 2131952207;
        public static final int pob_forward_button_description = 2131952208;
        public static final int pob_loading_progress_description = 2131952209;

        private string() {
        }
    }
}
