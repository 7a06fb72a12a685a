package com.elvaren.android.engine;

public final class R {

	public static final class anim {
		public static final int content_noti_dialog_slide_up=0x7f05000b;
		public static final int fade_in=0x7f05000e;
		public static final int fade_out=0x7f050012;
		public static final int scale_with_alpha=0x7f05001b;
		public static final int slide_down=0x7f05001c;
	}

	public static final class array {
		public static final int default_preview=0x7f0d0000;
	}
	
	public static final class attr {
		public static final int border_color=0x7f010141;
		
		public static final int border_width=0x7f010140;
		
		public static final int corner_radius=0x7f01013f;
		public static final int is_oval = 0x7f010143;
		public static final int round_background = 0x7f010142;
		
		
		public static final int buttonSize = 0x7f010151;
		public static final int colorScheme = 0x7f010152;

		public static final int scopeUris = 0x7f010153;
		
		public static final int spanCount = 0x7f010123;
		public static final int reverseLayout = 0x7f010124;
		public static final int stackFromEnd = 0x7f010125;
		
		
		public static final int ci_width = 0x7f0100b4;
		public static final int ci_height = 0x7f0100b5;
		public static final int ci_margin = 0x7f0100b6;
		public static final int ci_animator = 0x7f0100b7; //animation in
	    public static final int ci_animator_reverse = 0x7f0100b8; // animation out
	    public static final int ci_drawable = 0x7f0100b9; // background drawable of selected item
	    public static final int ci_drawable_unselected = 0x7f0100ba;  // background drawable of unselected item
	    public static final int ci_orientation = 0x7f0100bb; // orientation may be "horizontal" or "vertical"
	    public static final int ci_gravity = 0x7f0100bc;

	    public static final int layoutManager = 0x7f010122;

		
		public static final int ntb_scaled = 0x7f0100f7;
		public static final int ntb_tinted = 0x7f0100f8;
		public static final int ntb_swiped = 0x7f0100f9;
		public static final int ntb_titled = 0x7f0100f5;
		public static final int ntb_badge_use_typeface = 0x7f0100fa;
        public static final int ntb_badged = 0x7f0100f6;
		public static final int ntb_title_size = 0x7f0100fb;
		public static final int ntb_title_mode = 0x7f0100fc;
		public static final int ntb_badge_size = 0x7f0100fd;
		public static final int ntb_badge_position = 0x7f0100fe;
		public static final int ntb_badge_gravity = 0x7f0100ff;
		public static final int ntb_badge_bg_color = 0x7f010100;
		public static final int ntb_badge_title_color = 0x7f010101;
		public static final int ntb_typeface = 0x7f010102;
		public static final int ntb_corners_radius = 0x7f010103;
		public static final int ntb_icon_size_fraction = 0x7f010104;
		public static final int ntb_animation_duration = 0x7f010105;
		public static final int ntb_active_color = 0x7f010107;
		public static final int ntb_inactive_color = 0x7f010106;
		public static final int ntb_bg_color = 0x7f010108;
		public static final int ntb_preview_colors = 0x7f010109;
		
		// rippleRelativeLayout
		public static final int mrl_rippleColor = 0x7f010129;
		public static final int mrl_rippleDimension = 0x7f01012a;
		public static final int mrl_rippleOverlay = 0x7f01012b;
		public static final int mrl_rippleAlpha = 0x7f01012c;
		public static final int mrl_rippleDuration = 0x7f01012d;
		public static final int mrl_rippleFadeDuration = 0x7f01012e;
		public static final int mrl_rippleHover = 0x7f01012f;
		public static final int mrl_rippleBackground = 0x7f010130;
		public static final int mrl_rippleDelayClick = 0x7f010131;
		public static final int mrl_ripplePersistent = 0x7f010132;
	    public static final int mrl_rippleInAdapter = 0x7f010133;
		public static final int mrl_rippleRoundedCorners = 0x7f010134;

		// rippleView
		public static final int rv_alpha = 0x7f010135;
		public static final int rv_framerate = 0x7f010136;
		public static final int rv_rippleDuration = 0x7f010137;
		public static final int rv_zoomDuration = 0x7f010138;
		public static final int rv_color = 0x7f010139;
		public static final int rv_centered = 0x7f01013a;
		public static final int rv_type = 0x7f01013b;
		public static final int rv_ripplePadding = 0x7f01013c;
		public static final int rv_zoom = 0x7f01013d;
		public static final int rv_zoomScale = 0x7f01013e;

		 // startPointSeekBar
		public static final int minValue = 0x7f010166;
		public static final int maxValue = 0x7f010167;
		public static final int thumbDrawable = 0x7f010168;
		public static final int thumbPressedDrawable = 0x7f010169;
		public static final int defaultBackgroundColor = 0x7f01016a;
		public static final int defaultBackgroundRangeColor = 0x7f01016b;
		public static final int circleCrop = 0x7f0100ee;
		
		public static final int imageAspectRatioAdjust = 0x7f0100ec;

		public static final int imageAspectRatio = 0x7f0100ed;

	}
	public static final class color {
		public static final int common_google_signin_btn_text_dark = 0x7f0c0092;
		public static final int common_google_signin_btn_text_dark_default = 0x7f0c0032;
		public static final int common_google_signin_btn_text_dark_disabled = 0x7f0c0033;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f0c0034;
		public static final int common_google_signin_btn_text_dark_pressed = 0x7f0c0035;
		public static final int common_google_signin_btn_text_light = 0x7f0c0093;
		public static final int common_google_signin_btn_text_light_default = 0x7f0c0036;
		public static final int common_google_signin_btn_text_light_disabled = 0x7f0c0037;
		public static final int common_google_signin_btn_text_light_focused = 0x7f0c0038;
		public static final int common_google_signin_btn_text_light_pressed = 0x7f0c0039;
		public static final int common_google_signin_btn_tint = 0x7f0c0094;

		public static final int divider_color_gray=0x7f0c003e;

		public static final int text_color_active_gray=0x7f0c0077;
		public static final int text_color_inactive_gray=0x7f0c0078;
	}

	public static final class dimen {
		public static final int custom_dialog_induce_btn_nega_margin_bottom=0x7f09009d;
		public static final int custom_dialog_induce_btn_nega_padding_tb=0x7f09009e;
		public static final int custom_dialog_induce_btn_nega_text_size=0x7f09009f;
		public static final int custom_dialog_induce_btn_posi_margin_top=0x7f0900a0;
		public static final int custom_dialog_induce_btn_posi_padding_tb=0x7f0900a1;
		public static final int custom_dialog_induce_btn_posi_text_size=0x7f0900a2;
		public static final int custom_dialog_induce_icon_margin_bottom=0x7f0900a3;
		public static final int custom_dialog_induce_margin_bottom=0x7f0900a4;
		public static final int custom_dialog_induce_margin_lr=0x7f0900a5;
		public static final int custom_dialog_induce_message_text_size=0x7f0900a6;
		public static final int custom_dialog_induce_title_margin_bottom=0x7f0900a7;
		public static final int custom_dialog_induce_title_text_size=0x7f0900a8;
		public static final int custom_dialog_induce_wrapper_margin_bottom=0x7f0900a9;
		public static final int custom_dialog_induce_wrapper_margin_lr=0x7f0900aa;
		public static final int custom_dialog_induce_wrapper_margin_top=0x7f0900ab;
		public static final int custom_dialog_info_margin_bottom=0x7f0900ac;
		public static final int custom_dialog_permission_btn_ok_margin_bottom=0x7f0900ad;
		public static final int custom_dialog_permission_btn_ok_margin_top=0x7f0900ae;
		public static final int custom_dialog_permission_btn_ok_padding_tb=0x7f0900af;
		public static final int custom_dialog_permission_btn_ok_text_size=0x7f0900b0;
		public static final int custom_dialog_permission_item_hint_font_size=0x7f0900b1;
		public static final int custom_dialog_permission_item_margin_left=0x7f0900b2;
		public static final int custom_dialog_permission_item_padding_bottom=0x7f0900b3;
		public static final int custom_dialog_permission_item_padding_top=0x7f0900b4;
		public static final int custom_dialog_permission_item_title_font_size=0x7f0900b5;
		public static final int custom_dialog_permission_margin_bottom=0x7f0900b6;
		public static final int custom_dialog_permission_margin_lr=0x7f0900b7;
		public static final int custom_dialog_permission_margin_top=0x7f0900b8;
		public static final int custom_dialog_permission_title_font_size=0x7f0900b9;
		public static final int custom_dialog_permission_title_margin_bottom=0x7f0900ba;
		public static final int custom_dialog_permission_wrapper_padding_bottom=0x7f0900bb;
		public static final int custom_dialog_permission_wrapper_padding_lr=0x7f0900bc;
		public static final int custom_dialog_permission_wrapper_padding_top=0x7f0900bd;
		public static final int custom_dialog_rate_btn_again_space_left=0x7f0900be;
		public static final int custom_dialog_rate_btn_again_text_size=0x7f0900bf;
		public static final int custom_dialog_rate_btn_nega_padding_lb=0x7f0900c0;
		public static final int custom_dialog_rate_btn_nega_padding_tr=0x7f0900c1;
		public static final int custom_dialog_rate_btn_posi_padding_tb=0x7f0900c2;
		public static final int custom_dialog_rate_btn_posi_text_size=0x7f0900c3;
		public static final int custom_dialog_rate_btn_title_text_size=0x7f0900c4;
		public static final int custom_dialog_rate_iv_margin_bottom=0x7f0900c5;
		public static final int custom_dialog_rate_margin_bottom=0x7f0900c6;
		public static final int custom_dialog_rate_margin_lr=0x7f0900c7;
		public static final int custom_dialog_rate_wrapper_margin_bottom=0x7f0900c8;
		public static final int custom_dialog_rate_wrapper_margin_lr=0x7f0900c9;
		public static final int custom_dialog_rate_wrapper_margin_top=0x7f0900ca;
		public static final int custom_dialog_user_input_btn_margin_right=0x7f0900cb;
		public static final int custom_dialog_user_input_btn_margin_tb=0x7f0900cc;
		public static final int custom_dialog_user_input_btn_padding_lr=0x7f0900cd;
		public static final int custom_dialog_user_input_btn_padding_tb=0x7f0900ce;
		public static final int custom_dialog_user_input_btn_text_size=0x7f0900cf;
		public static final int custom_dialog_user_input_icon_margin_bottom=0x7f0900d0;
		public static final int custom_dialog_user_input_margin_bottom=0x7f0900d1;
		public static final int custom_dialog_user_input_margin_lr=0x7f0900d2;
		public static final int custom_dialog_user_input_message_text_size=0x7f0900d3;
		public static final int custom_dialog_user_input_title_margin_bottom=0x7f0900d4;
		public static final int custom_dialog_user_input_title_text_size=0x7f0900d5;
		public static final int custom_dialog_user_input_wrapper_padding_lrt=0x7f0900d6;
		public static final int di_1=0x7f0900d7;
		public static final int di_10=0x7f0900d8;
		public static final int di_11=0x7f0900d9;
		public static final int di_12=0x7f0900da;
		public static final int di_13=0x7f0900db;
		public static final int di_15=0x7f0900dc;
		public static final int di_4=0x7f0900dd;
		public static final int di_5=0x7f0900de;
		public static final int di_9=0x7f0900e0;
		public static final int di_btn_camera_circle_size=0x7f0900e1;
		public static final int di_btn_circle_size=0x7f0900e2;
		public static final int dp_10=0x7f0900f3;
		public static final int dp_40=0x7f0900f4;
		public static final int item_touch_helper_max_drag_scroll_per_frame=0x7f0901d2;
		public static final int item_touch_helper_swipe_escape_max_velocity=0x7f0901d3;
		public static final int item_touch_helper_swipe_escape_velocity=0x7f0901d4;
		public static final int logo_linespace=0x7f0901d6;

		public static final int pb_main=0x7f09021c;

		public static final int pb_min=0x7f09021d;

		// startPointSeekBar
		public static final int start_point_seekbar_wrap_height = 0x7f090223;

		public static final int toast_line_spacing_extra=0x7f090224;

		public static final int toast_padding=0x7f090225;
		public static final int toast_text_size=0x7f090226;
	}

	public static final class drawable {
		public static final int alert_ic_caution=0x7f02006f;
		public static final int btn_ic_back=0x7f02008d;
		public static final int btn_ic_close=0x7f02008e;
		public static final int btn_ic_delete=0x7f02008f;
		public static final int btn_ic_save=0x7f020092;
		public static final int common_full_open_on_phone=0x7f0200fd;
		public static final int common_google_signin_btn_icon_dark=0x7f0200fe;
		public static final int common_google_signin_btn_icon_dark_focused=0x7f0200ff;
		public static final int common_google_signin_btn_icon_dark_normal=0x7f020100;
		public static final int common_google_signin_btn_icon_dark_normal_background=0x7f020101;
		public static final int common_google_signin_btn_icon_disabled=0x7f020102;
		public static final int common_google_signin_btn_icon_light=0x7f020103;
		public static final int common_google_signin_btn_icon_light_focused=0x7f020104;
		public static final int common_google_signin_btn_icon_light_normal=0x7f020105;
		public static final int common_google_signin_btn_icon_light_normal_background=0x7f020106;
		public static final int common_google_signin_btn_text_dark=0x7f020107;
		public static final int common_google_signin_btn_text_dark_focused=0x7f020108;
		public static final int common_google_signin_btn_text_dark_normal=0x7f020109;
		public static final int common_google_signin_btn_text_dark_normal_background=0x7f02010a;
		public static final int common_google_signin_btn_text_disabled=0x7f02010b;
		public static final int common_google_signin_btn_text_light=0x7f02010c;
		public static final int common_google_signin_btn_text_light_focused=0x7f02010d;
		public static final int common_google_signin_btn_text_light_normal=0x7f02010e;
		public static final int common_google_signin_btn_text_light_normal_background=0x7f02010f;
		public static final int dialog_permission_background=0x7f020111;
		public static final int dialog_permission_button_back=0x7f020112;
		public static final int draw_btn_base=0x7f020119;
		public static final int draw_custom_dialog_background=0x7f020120;
		public static final int fast_scroller_bubble=0x7f020144;
		public static final int fast_scroller_handle=0x7f020145;
		public static final int filter_frame=0x7f02014f;
		public static final int googleg_disabled_color_18=0x7f020199;
		public static final int googleg_standard_color_18=0x7f02019a;
		public static final int green_tran=0x7f02038c;
		public static final int permission_ic_address=0x7f020268;
		public static final int permission_ic_camera=0x7f020269;
		public static final int permission_ic_folder=0x7f02026a;
		public static final int permission_ic_location=0x7f02026b;
		public static final int permission_ic_mic=0x7f02026c;
		public static final int permission_ic_popup=0x7f02026d;
		public static final int pic_btn_g=0x7f02028d;
		public static final int pic_btn_m=0x7f020295;
		public static final int preview_ic_arrow_down=0x7f0202e0;
		public static final int thumb_zoom=0x7f02035e;
		public static final int thumb_zoom_beauty=0x7f02035f;
		public static final int thumb_zoom_beauty_sel=0x7f020360;
		
		public static final int thumb_zoom_sel=0x7f020361;
		public static final int thumb_zoom_video=0x7f020362;
		public static final int thumb_zoom_video_sel=0x7f020363;
		public static final int tran_color=0x7f020393;
		public static final int transparent=0x7f020394;
		public static final int white_radius=0x7f020382;
	}

	public static final class id {
		public static final int active=0x7f0e003c;
		public static final int adjust_height=0x7f0e0035;
		public static final int adjust_width=0x7f0e0036;
		public static final int all=0x7f0e003d;
		public static final int auto=0x7f0e0046;
		public static final int bottom=0x7f0e000b;
		public static final int center=0x7f0e000c;
		public static final int center_horizontal=0x7f0e000d;
		public static final int center_vertical=0x7f0e000e;
		public static final int clip_horizontal=0x7f0e000f;
		public static final int clip_vertical=0x7f0e0010;
		public static final int dark=0x7f0e0047;
		public static final int doubleRipple=0x7f0e0040;
		public static final int end=0x7f0e002d;
		public static final int fill=0x7f0e0011;
		public static final int fill_horizontal=0x7f0e0012;
		public static final int fill_vertical=0x7f0e0013;
		public static final int horizontal=0x7f0e002b;
		public static final int icon_only=0x7f0e0043;
		public static final int item_touch_helper_previous_elevation=0x7f0e0006;
		public static final int left=0x7f0e0014;
		public static final int light=0x7f0e0048;
		public static final int none=0x7f0e001f;
		public static final int rectangle=0x7f0e0041;
		public static final int right=0x7f0e0015;
		public static final int simpleRipple=0x7f0e0042;
		public static final int standard=0x7f0e0044;
		public static final int start=0x7f0e002e;
		public static final int top=0x7f0e0016;
		public static final int vertical=0x7f0e002c;
		public static final int wide=0x7f0e0045;
		
		
		public static final int ly_dialog_root = 0x7f0e00fe;
		public static final int ly_dialog_content_wrapper = 0x7f0e0120;
		public static final int ly_dialog = 0x7f0e011f;
		public static final int iv_caution = 0x7f0e0121;
		public static final int tv_title = 0x7f0e0122;
		public static final int tv_msg = 0x7f0e0123;
		public static final int ly_dialog_buttons = 0x7f0e0128;
		public static final int tv_dialog_posi = 0x7f0e0125;
		public static final int tv_dialog_nega = 0x7f0e0127;
		public static final int btn_posi = 0x7f0e0124;
		public static final int btn_nega = 0x7f0e0126;
		public static final int ly_permissions = 0x7f0e016d;
		public static final int ly_permission_dialog_wrapper = 0x7f0e016b;
		public static final int tv_permission_title = 0x7f0e016c;
		public static final int btn_permission_ok = 0x7f0e016e;
		public static final int tv_permission_ok = 0x7f0e016f;
		public static final int img_permission = 0x7f0e0170;
		public static final int tv_permission_hint = 0x7f0e0173;
		public static final int tv_permission_name = 0x7f0e0172;
		public static final int ly_permission_item = 0x7f0e0171;
		public static final int iv_main = 0x7f0e01e6;

		public static final int sticky_header_container = 0x7f0e03e8;
		public static final int ly_shine_wrapper=0x7f0e03eb;
	}

	public static final class integer {
		public static final int google_play_services_version=0x7f0f0003;
		
		
	}

	public static final class layout {
		public static final int custom_dialog_user_input=0x7f040033;
		public static final int dialog_permission=0x7f040039;
		public static final int dialog_permission_item=0x7f04003a;

		public static final int view_shine_button_navi=0x7f0400cc;

		public static final int sticky_header_layout=0x7f0400c8;
		
	}


	public static final class string {
		public static final int candy_engine=0x7f0801ee;
		public static final int common_google_play_services_enable_button=0x7f08002a;
		public static final int common_google_play_services_enable_text=0x7f08002b;
		public static final int common_google_play_services_enable_title=0x7f08002c;
		public static final int common_google_play_services_install_button=0x7f08002d;
		public static final int common_google_play_services_install_text=0x7f08002e;
		public static final int common_google_play_services_install_title=0x7f08002f;
		public static final int common_google_play_services_notification_ticker=0x7f080030;
		public static final int common_google_play_services_unknown_issue=0x7f080031;
		public static final int common_google_play_services_unsupported_text=0x7f080032;
		public static final int common_google_play_services_update_button=0x7f080033;
		public static final int common_google_play_services_update_text=0x7f080034;
		public static final int common_google_play_services_update_title=0x7f080035;
		public static final int common_google_play_services_updating_text=0x7f080036;
		public static final int common_google_play_services_wear_update_text=0x7f080037;
		public static final int common_open_on_phone=0x7f080038;
		public static final int common_signin_button_text=0x7f080039;
		public static final int common_signin_button_text_long=0x7f08003a;
		
		
		public static final int dialog_button_nega=0x7f080098;
		public static final int dialog_button_posi=0x7f080099;
		public static final int permission_address=0x7f08012a;
		public static final int permission_agree=0x7f08012b;
		public static final int permission_camera=0x7f08012c;
		public static final int permission_fail_content=0x7f08012d;
		public static final int permission_fail_content_nevershow=0x7f08012e;
		public static final int permission_fail_title=0x7f08012f;
		public static final int permission_folder=0x7f080130;
		public static final int permission_location=0x7f080131;
		public static final int permission_mic=0x7f080132;
		public static final int permission_popup=0x7f080133;
		public static final int permission_title=0x7f080134;
	}

	public static final class style {
		public static final int CustomAlertDialog=0x7f0a00d6;
	}
	
	public static final class styleable {
		public static final int[] CircleIndicator = {
			R.attr.ci_width, 					// 0
			R.attr.ci_height, 					// 1
			R.attr.ci_margin, 					// 2
			R.attr.ci_animator, 				// 3
			R.attr.ci_animator_reverse,		 	// 4
			R.attr.ci_drawable, 				// 5
			R.attr.ci_drawable_unselected, 		// 6
			R.attr.ci_orientation, 				// 7
			R.attr.ci_gravity 					// 8
		};
		public static final int CircleIndicator_ci_width = 0;
		public static final int CircleIndicator_ci_height = 1;
		public static final int CircleIndicator_ci_margin = 2;
		public static final int CircleIndicator_ci_animator = 3;
		public static final int CircleIndicator_ci_animator_reverse = 4;
		public static final int CircleIndicator_ci_drawable = 5;
		public static final int CircleIndicator_ci_drawable_unselected = 6;
		public static final int CircleIndicator_ci_orientation = 7;
		public static final int CircleIndicator_ci_gravity = 8;
	
		
		public static final int[] SignInButton = {
			R.attr.buttonSize,
			R.attr.colorScheme,
			R.attr.scopeUris
		};

		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
		
		public static final int[] RecyclerView = {
			android.R.attr.orientation,
			android.R.attr.descendantFocusability,
			R.attr.layoutManager,
			R.attr.spanCount,
			R.attr.reverseLayout,
			R.attr.stackFromEnd
		};

		public static final int RecyclerView_android_orientation = 0;
		public static final int RecyclerView_android_descendantFocusability = 1;
		public static final int RecyclerView_layoutManager = 2;
		public static final int RecyclerView_spanCount = 3;
		public static final int RecyclerView_reverseLayout = 4;
		public static final int RecyclerView_stackFromEnd = 5;
		
		public static final int[] RoundedImageView = { 
		    android.R.attr.scaleType, 
		    R.attr.corner_radius,
		    R.attr.border_width, 
		    R.attr.border_color,
		    R.attr.round_background,
		    R.attr.is_oval, 

		};
		public static final int RoundedImageView_android_scaleType = 0;
		public static final int RoundedImageView_corner_radius = 1;
		public static final int RoundedImageView_border_width = 2;
		public static final int RoundedImageView_border_color = 3;
		public static final int RoundedImageView_round_background = 4;
		public static final int RoundedImageView_is_oval = 5;

		
		public static final int[] LoadingImageView = { 
			R.attr.imageAspectRatioAdjust
		  	, R.attr.imageAspectRatio, R.attr.circleCrop,

		};
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_circleCrop = 2;

		// navigationTabBar
		public static final int[] NavigationTabBar = {
			 R.attr.ntb_titled
		 , R.attr.ntb_badged
		 , R.attr.ntb_scaled
		 , R.attr.ntb_tinted
		 , R.attr.ntb_swiped
		 , R.attr.ntb_badge_use_typeface
			, R.attr.ntb_title_size
			, R.attr.ntb_title_mode
			, R.attr.ntb_badge_size
			, R.attr.ntb_badge_position
			, R.attr.ntb_badge_gravity
			, R.attr.ntb_badge_bg_color
			, R.attr.ntb_badge_title_color
			, R.attr.ntb_typeface
			, R.attr.ntb_corners_radius
			, R.attr.ntb_icon_size_fraction
			, R.attr.ntb_animation_duration
			, R.attr.ntb_inactive_color
			, R.attr.ntb_active_color
			, R.attr.ntb_bg_color
			, R.attr.ntb_preview_colors
		};
		public static final int NavigationTabBar_ntb_titled = 0;
		public static final int NavigationTabBar_ntb_badged = 1;
		public static final int NavigationTabBar_ntb_scaled = 2;
		public static final int NavigationTabBar_ntb_tinted = 3;
		public static final int NavigationTabBar_ntb_swiped = 4;
		public static final int NavigationTabBar_ntb_badge_use_typeface = 5;
		public static final int NavigationTabBar_ntb_title_size = 6;
		public static final int NavigationTabBar_ntb_title_mode = 7;
		public static final int NavigationTabBar_ntb_badge_size = 8;
		public static final int NavigationTabBar_ntb_badge_position = 9;
		public static final int NavigationTabBar_ntb_badge_gravity = 10;
		public static final int NavigationTabBar_ntb_badge_bg_color = 11;
		public static final int NavigationTabBar_ntb_badge_title_color = 12;
		public static final int NavigationTabBar_ntb_typeface = 13;
		public static final int NavigationTabBar_ntb_corners_radius = 14;
		public static final int NavigationTabBar_ntb_icon_size_fraction = 15;
		public static final int NavigationTabBar_ntb_animation_duration = 16;
		public static final int NavigationTabBar_ntb_inactive_color = 17;
		public static final int NavigationTabBar_ntb_active_color = 18;
		public static final int NavigationTabBar_ntb_bg_color = 19;
		public static final int NavigationTabBar_ntb_preview_colors = 20;

		// rippleRelativeLayout
		public static final int[] RippleRelativeLayout = {
			 R.attr.mrl_rippleColor
			 , R.attr.mrl_rippleDimension
			 , R.attr.mrl_rippleOverlay
			 , R.attr.mrl_rippleAlpha
			 , R.attr.mrl_rippleDuration
			 , R.attr.mrl_rippleFadeDuration
			 , R.attr.mrl_rippleHover
			 , R.attr.mrl_rippleBackground
			 , R.attr.mrl_rippleDelayClick
			 , R.attr.mrl_ripplePersistent
			 , R.attr.mrl_rippleInAdapter
			, R.attr.mrl_rippleRoundedCorners};

		public static final int RippleRelativeLayout_mrl_rippleColor = 0;
		public static final int RippleRelativeLayout_mrl_rippleDimension = 1;
		public static final int RippleRelativeLayout_mrl_rippleOverlay = 2;
		public static final int RippleRelativeLayout_mrl_rippleAlpha = 3;
		public static final int RippleRelativeLayout_mrl_rippleDuration = 4;
		public static final int RippleRelativeLayout_mrl_rippleFadeDuration = 5;
		public static final int RippleRelativeLayout_mrl_rippleHover = 6;
		public static final int RippleRelativeLayout_mrl_rippleBackground = 7;
		public static final int RippleRelativeLayout_mrl_rippleDelayClick = 8;
		public static final int RippleRelativeLayout_mrl_ripplePersistent = 9;
		public static final int RippleRelativeLayout_mrl_rippleInAdapter = 10;
		public static final int RippleRelativeLayout_mrl_rippleRoundedCorners = 11;

		// rippleView
		public static final int[] RippleView = {R.attr.rv_alpha
				,R.attr.rv_framerate
				,R.attr.rv_rippleDuration
				,R.attr.rv_zoomDuration
				,R.attr.rv_color
				,R.attr.rv_centered
	 		    ,R.attr.rv_type
				,R.attr.rv_ripplePadding
				,R.attr.rv_zoom
				,R.attr.rv_zoomScale};
		public static final int RippleView_rv_alpha = 0;
		public static final int RippleView_rv_framerate = 1;
		public static final int RippleView_rv_rippleDuration = 2;
		public static final int RippleView_rv_zoomDuration = 3;
		public static final int RippleView_rv_color = 4;
		public static final int RippleView_rv_centered = 5;
		public static final int RippleView_rv_type = 6;
		public static final int RippleView_rv_ripplePadding = 7;
		public static final int RippleView_rv_zoom = 8;
		public static final int RippleView_rv_zoomScale = 9;
		
		public static final int[] StartPointSeekBar = {
			R.attr.minValue,
			R.attr.maxValue,
			R.attr.thumbDrawable,
			R.attr.thumbPressedDrawable,
			R.attr.defaultBackgroundColor,
			R.attr.defaultBackgroundRangeColor,
			
		};
		public static final int StartPointSeekBar_minValue = 0;
		public static final int StartPointSeekBar_maxValue = 1;
		public static final int StartPointSeekBar_thumbDrawable = 2;
		public static final int StartPointSeekBar_thumbPressedDrawable = 3;
		public static final int StartPointSeekBar_defaultBackgroundColor = 4;
		public static final int StartPointSeekBar_defaultBackgroundRangeColor = 5;
		
	};

	public static final class raw {
		public static final int bb_ss_frag=0x7f070006;
		public static final int bb_ss_h_frag=0x7f070007;
		public static final int bb_ss_h_vert=0x7f070008;
		public static final int bb_ss_v_frag=0x7f070009;
		public static final int bb_ss_v_vert=0x7f07000a;
		public static final int bb_ss_vert=0x7f07000b;
		public static final int bh_de_frag=0x7f07000c;
		public static final int bh_main_frag=0x7f07000d;
		public static final int bl_de_frag=0x7f07000e;
		public static final int bl_main_frag=0x7f07000f;
		public static final int bm_de_frag=0x7f070010;
		public static final int bm_main_frag=0x7f070011;
		public static final int bn_de_frag=0x7f070012;
		public static final int bn_main_frag=0x7f070013;
		public static final int bo_de_frag=0x7f070014;
		public static final int bo_main_frag=0x7f070015;
		public static final int brighteness_de_frag=0x7f070016;
		public static final int brighteness_main_frag=0x7f070017;
		public static final int bs_de_frag=0x7f070018;
		public static final int bs_main_frag=0x7f070019;
		public static final int bsl_de_frag=0x7f07001a;
		public static final int bsl_main_frag=0x7f07001b;
		public static final int bti_ss2_frag=0x7f07001c;
		public static final int bti_ss_frag=0x7f07001d;
		public static final int contrast_de_frag=0x7f07001f;
		public static final int contrast_main_frag=0x7f070020;
		public static final int cs_de_frag=0x7f070021;
		public static final int cs_main_frag=0x7f070022;
		public static final int de_frag=0x7f070024;
		public static final int de_vert=0x7f070025;
		public static final int ds_de_frag=0x7f070026;
		public static final int ds_main_frag=0x7f070027;
		public static final int exposure_de_frag=0x7f070028;
		public static final int exposure_main_frag=0x7f070029;
		public static final int fl_frag=0x7f07002a;
		public static final int hs_de_frag=0x7f07002c;
		public static final int hs_main_frag=0x7f07002d;
		public static final int invert_main_frag=0x7f070030;
		public static final int ip_de_frag=0x7f070031;
		public static final int ip_main_frag=0x7f070032;
		public static final int iris=0x7f070033;
		public static final int jessie=0x7f070035;
		public static final int ks_de_frag=0x7f070037;
		public static final int ks_main_frag=0x7f070038;
		
		public static final int a_14_texture03=0x7f070000;
		public static final int a_16_texture2_1224=0x7f070001;
		public static final int a_30_texture04=0x7f070003;
		public static final int art_h_light=0x7f070004;
		public static final int dacho_clut=0x7f070023;
		public static final int gill=0x7f07002b;
		public static final int i10=0x7f07002e;
		public static final int inkel=0x7f07002f;
		public static final int jaejungim_4=0x7f070034;
		public static final int kabi_clut_before=0x7f070036;
		
		public static final int lookup_babyface=0x7f070039;
		public static final int lookup_blooming=0x7f07003a;
		public static final int lookup_bluemoon=0x7f07003b;
		public static final int lookup_bri_2=0x7f07003c;
		public static final int lookup_caramel=0x7f07003d;
		public static final int lookup_cartoon_chari=0x7f07003e;
		public static final int lookup_cartoon_sweetcandy=0x7f07003f;
		public static final int lookup_cartoon_vintage=0x7f070040;
		public static final int lookup_champagne=0x7f070041;
		public static final int lookup_cross=0x7f070042;
		public static final int lookup_darknight=0x7f070043;
		public static final int lookup_dokdo=0x7f070044;
		public static final int lookup_dramatic=0x7f070045;
		public static final int lookup_green_red=0x7f070046;
		public static final int lookup_happy=0x7f070047;
		public static final int looup_n1=0x7f07006a;
		public static final int lookup_ice_1=0x7f070048;
		public static final int lookup_iceblue=0x7f070049;
		public static final int lookup_j1=0x7f07004a;
		public static final int lookup_j2=0x7f07004b;
		public static final int lookup_jaejungim_bw=0x7f07004c;
		public static final int lookup_kakao=0x7f07004d;
		public static final int lookup_kissme=0x7f07004e;
		public static final int lookup_lemonade=0x7f07004f;
		public static final int lookup_loveme=0x7f070050;
		public static final int lookup_lovemode=0x7f070051;
		public static final int lookup_medical=0x7f070052;
		public static final int lookup_midnight=0x7f070053;
		public static final int lookup_milkskin=0x7f070054;
		public static final int lookup_monogram=0x7f070055;
		public static final int lookup_moonlight=0x7f070056;
		public static final int lookup_moonrise=0x7f070057;
		public static final int lookup_mushmellow=0x7f070058;
		public static final int lookup_paparazzi=0x7f070059;
		public static final int lookup_pinkbaby=0x7f07005a;
		public static final int lookup_pinkylove=0x7f07005b;
		public static final int lookup_rose=0x7f07005c;
		public static final int lookup_smorkey=0x7f07005d;
		public static final int lookup_spotlight=0x7f07005e;
		public static final int lookup_st=0x7f07005f;
		public static final int lookup_surgargold=0x7f070060;
		public static final int lookup_sutro=0x7f070061;
		public static final int lookup_uni=0x7f070062;
		public static final int lookup_vampire=0x7f070063;
		public static final int lookup_vintage_b=0x7f070064;
		public static final int lookup_vintage_blue=0x7f070065;
		public static final int lookup_vintage_blue_weak=0x7f070066;
		public static final int lookup_vintage_red=0x7f070067;
		public static final int lookup_withoutu=0x7f070068;
		public static final int lookup_xoxo=0x7f070069;
		public static final int main_end_frag=0x7f07006b;
		public static final int main_end_vert=0x7f07006c;
		public static final int main_start_frag=0x7f07006d;
		public static final int main_start_vert=0x7f07006e;
		public static final int n1=0x7f07006f;
		public static final int n10=0x7f070070;
		public static final int n11=0x7f070071;
		public static final int n12=0x7f070072;
		public static final int n13=0x7f070073;
		public static final int n14=0x7f070074;
		public static final int n15=0x7f070075;
		public static final int n16=0x7f070076;
		public static final int n18=0x7f070077;
		public static final int n19=0x7f070078;
		public static final int n2=0x7f070079;
		public static final int n20=0x7f07007a;
		public static final int n21=0x7f07007b;
		public static final int n21_2=0x7f07007c;
		public static final int n22=0x7f07007d;
		public static final int n23=0x7f07007e;
		public static final int n24=0x7f07007f;
		public static final int n25=0x7f070080;
		public static final int n26=0x7f070081;
		public static final int n27=0x7f070082;
		public static final int n28=0x7f070083;
		public static final int n29=0x7f070084;
		public static final int n3=0x7f070085;
		public static final int n30=0x7f070086;
		public static final int n31=0x7f070087;
		public static final int n32=0x7f070088;
		public static final int n33=0x7f070089;
		public static final int n34=0x7f07008a;
		public static final int n4=0x7f07008b;
		public static final int n5=0x7f07008c;
		public static final int n6=0x7f07008d;
		public static final int n7=0x7f07008e;
		public static final int n8=0x7f07008f;
		public static final int n9=0x7f070090;
		public static final int pureface=0x7f07009d;
		public static final int preview_vignette_de_frag = 0x7f07009b;
		public static final int preview_vignette_main_frag = 0x7f07009c;
		public static final int saturation_de_frag = 0x7f07009e;
		public static final int saturation_main_frag = 0x7f07009f;
		public static final int scc_main_frag = 0x7f0700a0;
		public static final int sg_main_frag = 0x7f0700a1;
		public static final int ss7_frag = 0x7f0700a2;
		public static final int ss8_frag = 0x7f0700a3;
		public static final int ss_de_frag = 0x7f0700a4;
		public static final int ss_main_frag = 0x7f0700a5;
		
		public static final int surubu_multiply_blend_480 = 0x7f0700a6;
		public static final int t_2_lighten = 0x7f0700a7;
		public static final int t_5_vinet = 0x7f0700a8;
		public static final int town_clut_before = 0x7f0700a9;
		
		public static final int vinnet_e_2 = 0x7f0700af;
		public static final int vinnet_f_1 = 0x7f0700b0;
		public static final int vinnet_sutro_overlay = 0x7f0700b1;
		
		public static final int ul_de_frag = 0x7f0700aa;
		public static final int ul_frag = 0x7f0700ab;
		public static final int ul_main_frag = 0x7f0700ac;
		public static final int vignette_de_frag = 0x7f0700ad;
		public static final int vignette_main_frag = 0x7f0700ae;
	}

}
