package com.torverel.ivorysdk.core;

public final class R {
    private R() {}

    public static final class color
    {
        public static final int privacy_center_background = 0x7f060497;
        public static final int privacy_center_close_button = 0x7f060498;
        public static final int privacy_center_text = 0x7f060499;

        private color() {}
    }

    public static final class drawable

    {
        public static final int background_button = 0x7f0800b8;
        public static final int ic_close = 0x7f0801a4;
        public static final int ic_do_not_sell = 0x7f0801ad;
        public static final int ic_privacy_center = 0x7f0801d0;
        public static final int ic_privacy_policy = 0x7f0801d1;
        public static final int ic_privacy_prefs = 0x7f0801d2;
        public static final int ic_requests = 0x7f0801d3;
        public static final int ic_terms = 0x7f0801e3;

        private drawable() {}
    }

    public static final class id

    {
        public static final int button = 0x7f0a0144;
        public static final int buttonClose = 0x7f0a0145;
        public static final int glSurfaceViewID = 0x7f0a0298;
        public static final int icon = 0x7f0a02fc;
        public static final int imagePrivacyLogo = 0x7f0a0307;
        public static final int layoutButtons = 0x7f0a033d;
        public static final int text = 0x7f0a05ac;
        public static final int textSubtitle = 0x7f0a05b4;
        public static final int textTitle = 0x7f0a05b5;
        public static final int topBar = 0x7f0a05e0;
        public static final int webView = 0x7f0a06a3;

        private id() {}
    }

    public static final class layout

    {
        public static final int ivorydebugfragment = 0x7f0d0087;
        public static final int layout_privacy_button = 0x7f0d008a;
        public static final int privacycenterfragment = 0x7f0d0154;
        public static final int webviewfragment = 0x7f0d0171;

        private layout() {}

    }

    public static final class string
    {

        public static final int app_name = 0x7f130041;

        private string() {}
    }
}
