package com.solvefen.lib.fuelsdk;

public final class R {
    public static final class attr {
        public static final int buttonSize = 0x7f020040;
        public static final int circleCrop = 0x7f02004d;
        public static final int colorScheme = 0x7f02005c;
        public static final int imageAspectRatio = 0x7f02009f;
        public static final int imageAspectRatioAdjust = 0x7f0200a0;
        public static final int scopeUris = 0x7f0200d8;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 0x7f040046;
        public static final int common_google_signin_btn_text_dark_default = 0x7f040047;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f040048;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f040049;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f04004a;
        public static final int common_google_signin_btn_text_light = 0x7f04004b;
        public static final int common_google_signin_btn_text_light_default = 0x7f04004c;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f04004d;
        public static final int common_google_signin_btn_text_light_focused = 0x7f04004e;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f04004f;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f060079;
        public static final int common_google_signin_btn_icon_dark = 0x7f06007a;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f06007b;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f06007c;
        public static final int common_google_signin_btn_icon_light = 0x7f06007f;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f060080;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f060081;
        public static final int common_google_signin_btn_text_dark = 0x7f060083;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f060084;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f060085;
        public static final int common_google_signin_btn_text_light = 0x7f060088;
        public static final int common_google_signin_btn_text_light_focused = 0x7f060089;
        public static final int common_google_signin_btn_text_light_normal = 0x7f06008a;
    }
    public static final class id {
        public static final int adjust_height = 0x7f07001c;
        public static final int adjust_width = 0x7f07001d;
        public static final int auto = 0x7f070023;
        public static final int dark = 0x7f070056;
        public static final int icon_only = 0x7f070077;
        public static final int light = 0x7f070083;
        public static final int none = 0x7f070093;
        public static final int standard = 0x7f0700d3;
        public static final int wide = 0x7f0700ef;
    }
    public static final class integer {
        public static final int google_play_services_version = 0x7f080004;
    }
    public static final class string {
        public static final int common_google_play_services_enable_button = 0x7f0c003b;
        public static final int common_google_play_services_enable_text = 0x7f0c003c;
        public static final int common_google_play_services_enable_title = 0x7f0c003d;
        public static final int common_google_play_services_install_button = 0x7f0c003e;
        public static final int common_google_play_services_install_title = 0x7f0c0040;
        public static final int common_google_play_services_notification_ticker = 0x7f0c0042;
        public static final int common_google_play_services_unknown_issue = 0x7f0c0043;
        public static final int common_google_play_services_unsupported_text = 0x7f0c0044;
        public static final int common_google_play_services_update_button = 0x7f0c0045;
        public static final int common_google_play_services_update_text = 0x7f0c0046;
        public static final int common_google_play_services_update_title = 0x7f0c0047;
        public static final int common_google_play_services_updating_text = 0x7f0c0048;
        public static final int common_google_play_services_wear_update_text = 0x7f0c0049;
        public static final int common_open_on_phone = 0x7f0c004a;
        public static final int common_signin_button_text = 0x7f0c004b;
        public static final int common_signin_button_text_long = 0x7f0c004c;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = {0x7f02004d, 0x7f02009f, 0x7f0200a0};
        public static final int[] SignInButton = {0x7f020040, 0x7f02005c, 0x7f0200d8};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
