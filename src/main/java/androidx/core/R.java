package androidx.core;

public final class R {
    private R() {}

    public static final class styleable {
        public static final int[] ColorStateListItem = { 16843173, 16843551, R.attr.alpha };
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_alpha = 2;

        public static final int[] FontFamily = {
                R.attr.fontProviderAuthority,
                R.attr.fontProviderCerts,
                R.attr.fontProviderFetchStrategy,
                R.attr.fontProviderFetchTimeout,
                R.attr.fontProviderPackage,
                R.attr.fontProviderQuery
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamilyFont = {
                android.R.attr.font,
                android.R.attr.fontWeight,
                android.R.attr.fontStyle,
                android.R.attr.ttcIndex,
                android.R.attr.fontVariationSettings,
                R.attr.font,
                R.attr.fontStyle,
                R.attr.fontVariationSettings,
                R.attr.fontWeight,
                R.attr.ttcIndex
        };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;

        public static final int[] GradientColor = {
                16843165,
                16843166,
                16843169,
                16843170,
                16843171,
                16843172,
                16843265,
                16843275,
                16844048,
                16844049,
                16844050,
                16844051
        };
        public static final int[] GradientColorItem = { 16843173, 16844052 };
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;

        private styleable() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131755297;
        public static final int TextAppearance_Compat_Notification_Info = 2131755298;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755300;
        public static final int TextAppearance_Compat_Notification_Time = 2131755303;
        public static final int TextAppearance_Compat_Notification_Title = 2131755305;
        public static final int Widget_Compat_NotificationActionContainer = 2131755473;
        public static final int Widget_Compat_NotificationActionText = 2131755474;

        private style() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131689564;

        private string() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361808;

        private integer() {}
    }

    public static final class id {
        public static final int action_container = 2131296272;
        public static final int action_divider = 2131296274;
        public static final int action_image = 2131296275;
        public static final int action_text = 2131296281;
        public static final int actions = 2131296282;
        public static final int async = 2131296290;
        public static final int blocking = 2131296300;
        public static final int chronometer = 2131296333;
        public static final int forever = 2131296418;
        public static final int icon = 2131296435;
        public static final int icon_group = 2131296444;
        public static final int info = 2131296464;
        public static final int italic = 2131296466;
        public static final int line1 = 2131296475;
        public static final int line3 = 2131296476;
        public static final int normal = 2131296503;
        public static final int notification_background = 2131296505;
        public static final int notification_main_column = 2131296506;
        public static final int notification_main_column_container = 2131296507;
        public static final int right_icon = 2131296553;
        public static final int right_side = 2131296554;
        public static final int tag_transition_group = 2131296635;
        public static final int tag_unhandled_key_event_manager = 2131296636;
        public static final int tag_unhandled_key_listeners = 2131296637;
        public static final int text = 2131296640;
        public static final int text2 = 2131296641;
        public static final int time = 2131296651;
        public static final int title = 2131296652;
        // Read by androidx.core 1.1.0, which appcompat and fragment 1.1.0 need; numbered after the ids above.
        public static final int accessibility_action_clickable_span = 2131296653;
        public static final int accessibility_custom_action_0 = 2131296654;
        public static final int accessibility_custom_action_1 = 2131296655;
        public static final int accessibility_custom_action_2 = 2131296656;
        public static final int accessibility_custom_action_3 = 2131296657;
        public static final int accessibility_custom_action_4 = 2131296658;
        public static final int accessibility_custom_action_5 = 2131296659;
        public static final int accessibility_custom_action_6 = 2131296660;
        public static final int accessibility_custom_action_7 = 2131296661;
        public static final int accessibility_custom_action_8 = 2131296662;
        public static final int accessibility_custom_action_9 = 2131296663;
        public static final int accessibility_custom_action_10 = 2131296664;
        public static final int accessibility_custom_action_11 = 2131296665;
        public static final int accessibility_custom_action_12 = 2131296666;
        public static final int accessibility_custom_action_13 = 2131296667;
        public static final int accessibility_custom_action_14 = 2131296668;
        public static final int accessibility_custom_action_15 = 2131296669;
        public static final int accessibility_custom_action_16 = 2131296670;
        public static final int accessibility_custom_action_17 = 2131296671;
        public static final int accessibility_custom_action_18 = 2131296672;
        public static final int accessibility_custom_action_19 = 2131296673;
        public static final int accessibility_custom_action_20 = 2131296674;
        public static final int accessibility_custom_action_21 = 2131296675;
        public static final int accessibility_custom_action_22 = 2131296676;
        public static final int accessibility_custom_action_23 = 2131296677;
        public static final int accessibility_custom_action_24 = 2131296678;
        public static final int accessibility_custom_action_25 = 2131296679;
        public static final int accessibility_custom_action_26 = 2131296680;
        public static final int accessibility_custom_action_27 = 2131296681;
        public static final int accessibility_custom_action_28 = 2131296682;
        public static final int accessibility_custom_action_29 = 2131296683;
        public static final int accessibility_custom_action_30 = 2131296684;
        public static final int accessibility_custom_action_31 = 2131296685;
        public static final int tag_accessibility_actions = 2131296686;
        public static final int tag_accessibility_clickable_spans = 2131296687;
        public static final int tag_accessibility_heading = 2131296688;
        public static final int tag_accessibility_pane_title = 2131296689;
        public static final int tag_screen_reader_focusable = 2131296690;

        private id() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 2131230859;
        public static final int notification_bg = 2131230860;
        public static final int notification_bg_low = 2131230861;
        public static final int notification_bg_low_normal = 2131230862;
        public static final int notification_bg_low_pressed = 2131230863;
        public static final int notification_bg_normal = 2131230864;
        public static final int notification_bg_normal_pressed = 2131230865;
        public static final int notification_icon_background = 2131230866;
        public static final int notification_template_icon_bg = 2131230867;
        public static final int notification_template_icon_low_bg = 2131230868;
        public static final int notification_tile_bg = 2131230869;
        public static final int notify_panel_notification_icon_bg = 2131230870;

        private drawable() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165264;
        public static final int compat_button_inset_vertical_material = 2131165265;
        public static final int compat_button_padding_horizontal_material = 2131165266;
        public static final int compat_button_padding_vertical_material = 2131165267;
        public static final int compat_control_corner_material = 2131165268;
        public static final int compat_notification_large_icon_max_height = 2131165269;
        public static final int compat_notification_large_icon_max_width = 2131165270;
        public static final int notification_action_icon_size = 2131165489;
        public static final int notification_action_text_size = 2131165490;
        public static final int notification_big_circle_margin = 2131165491;
        public static final int notification_content_margin_start = 2131165492;
        public static final int notification_large_icon_height = 2131165493;
        public static final int notification_large_icon_width = 2131165494;
        public static final int notification_main_column_padding_top = 2131165495;
        public static final int notification_media_narrow_margin = 2131165496;
        public static final int notification_right_icon_size = 2131165497;
        public static final int notification_right_side_padding_top = 2131165498;
        public static final int notification_small_icon_background_padding = 2131165499;
        public static final int notification_small_icon_size_as_large = 2131165500;
        public static final int notification_subtext_size = 2131165501;
        public static final int notification_top_pad = 2131165502;
        public static final int notification_top_pad_large_text = 2131165503;

        private dimen() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099761;
        public static final int notification_icon_bg_color = 2131099762;
        public static final int ripple_material_light = 2131099773;
        public static final int secondary_text_default_material_light = 2131099775;

        private color() {}
    }

    public static final class attr {
        public static final int alpha = 2130968617;
        public static final int font = 2130968799;
        public static final int fontProviderAuthority = 2130968801;
        public static final int fontProviderCerts = 2130968802;
        public static final int fontProviderFetchStrategy = 2130968803;
        public static final int fontProviderFetchTimeout = 2130968804;
        public static final int fontProviderPackage = 2130968805;
        public static final int fontProviderQuery = 2130968806;
        public static final int fontStyle = 2130968807;
        public static final int fontVariationSettings = 2130968808;
        public static final int fontWeight = 2130968809;
        public static final int ttcIndex = 2130969131;

        private attr() {}
    }

    public static final class layout {
        public static final int notification_action = 2131492947;
        public static final int notification_action_tombstone = 2131492948;
        public static final int notification_template_custom_big = 2131492955;
        public static final int notification_template_icon_group = 2131492956;
        public static final int notification_template_part_chronometer = 2131492960;
        public static final int notification_template_part_time = 2131492961;

        private layout() {}
    }
}
