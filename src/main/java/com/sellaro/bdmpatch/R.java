package com.sellaro.bdmpatch;

public final class R
{
    public static final class dimen
    {
        public static final int compat_button_inset_horizontal_material = 2131165258;
        public static final int compat_button_inset_vertical_material = 2131165259;
        public static final int compat_button_padding_horizontal_material = 2131165260;
        public static final int compat_button_padding_vertical_material = 2131165261;
        public static final int compat_control_corner_material = 2131165262;
        public static final int fastscroll_default_thickness;
        public static final int fastscroll_margin;
        public static final int fastscroll_minimum_range;
        public static final int item_touch_helper_max_drag_scroll_per_frame;
        public static final int item_touch_helper_swipe_escape_max_velocity;
        public static final int item_touch_helper_swipe_escape_velocity;
        public static final int notification_action_icon_size = 2131165320;
        public static final int notification_action_text_size = 2131165321;
        public static final int notification_big_circle_margin = 2131165322;
        public static final int notification_content_margin_start = 2131165323;
        public static final int notification_large_icon_height = 2131165324;
        public static final int notification_large_icon_width = 2131165325;
        public static final int notification_main_column_padding_top = 2131165326;
        public static final int notification_media_narrow_margin = 2131165327;
        public static final int notification_right_icon_size = 2131165328;
        public static final int notification_right_side_padding_top = 2131165329;
        public static final int notification_small_icon_background_padding = 2131165330;
        public static final int notification_small_icon_size_as_large = 2131165331;
        public static final int notification_subtext_size = 2131165332;
        public static final int notification_top_pad = 2131165333;
        public static final int notification_top_pad_large_text = 2131165334;

        static
        {
            fastscroll_default_thickness = 2131165303;
            fastscroll_margin = 2131165304;
            fastscroll_minimum_range = 2131165305;
            item_touch_helper_max_drag_scroll_per_frame = 2131165313;
            item_touch_helper_swipe_escape_max_velocity = 2131165314;
            item_touch_helper_swipe_escape_velocity = 2131165315;
        }
    }

    public static final class id
    {
        public static final int action_container = 2131296273;
        public static final int action_divider = 2131296275;
        public static final int action_image = 2131296276;
        public static final int action_text = 2131296282;
        public static final int actions = 2131296283;
        public static final int async = 2131296293;
        public static final int blocking = 2131296301;
        public static final int chronometer = 2131296314;
        public static final int forever = 2131296358;
        public static final int icon = 2131296362;
        public static final int icon_group = 2131296363;
        public static final int info = 2131296369;
        public static final int italic = 2131296371;
        public static final int item_touch_helper_previous_elevation;
        public static final int line1 = 2131296375;
        public static final int line3 = 2131296376;
        public static final int normal = 2131296396;
        public static final int notification_background = 2131296397;
        public static final int notification_main_column = 2131296398;
        public static final int notification_main_column_container = 2131296399;
        public static final int right_icon = 2131296417;
        public static final int right_side = 2131296418;
        public static final int text = 2131296463;
        public static final int text2 = 2131296464;
        public static final int time = 2131296470;
        public static final int title = 2131296471;

        static
        {
            item_touch_helper_previous_elevation = 2131296372;
        }
    }

    public static final class styleable
    {
        public static final int[] FontFamily;
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int[] FontFamilyFont = {
            2130968718,
            2130968726,
            2130968727
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] RecyclerView;
        public static final int RecyclerView_android_descendantFocusability;
        public static final int RecyclerView_android_orientation;
        public static final int RecyclerView_fastScrollEnabled;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable;
        public static final int RecyclerView_layoutManager;
        public static final int RecyclerView_reverseLayout;
        public static final int RecyclerView_spanCount;
        public static final int RecyclerView_stackFromEnd;

        static 
        {
            RecyclerView_android_descendantFocusability = 1;
            RecyclerView_android_orientation = 0;
            RecyclerView_fastScrollEnabled = 2;
            RecyclerView_fastScrollHorizontalThumbDrawable = 3;
            RecyclerView_fastScrollHorizontalTrackDrawable = 4;
            RecyclerView_fastScrollVerticalThumbDrawable = 5;
            RecyclerView_fastScrollVerticalTrackDrawable = 6;
            RecyclerView_layoutManager = 7;
            RecyclerView_reverseLayout = 8;
            RecyclerView_spanCount = 9;
            RecyclerView_stackFromEnd = 10;
            FontFamily = (new int[] {
                2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725
            });
            RecyclerView = (new int[] {
                0x10100c4, 0x10100f1, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968755, 2130968816, 2130968843, 
                2130968849
            });
        }
    }
}
