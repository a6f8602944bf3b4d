package com.netease.mpay.ps.codescanner;

public final class R {

	public static final class drawable {
		public static final int netease_mpay_ps_codescanner__alert_dialog_background = 0x7f0203df;
		public static final int netease_mpay_ps_codescanner__alert_dialog_left_button = 0x7f0203e0;
		public static final int netease_mpay_ps_codescanner__alert_dialog_left_button_state_pressed = 0x7f0203e1;
		public static final int netease_mpay_ps_codescanner__alert_dialog_right_button = 0x7f0203e2;
		public static final int netease_mpay_ps_codescanner__alert_dialog_right_button_state_pressed = 0x7f0203e3;
		public static final int netease_mpay_ps_codescanner__alert_dialog_single_button = 0x7f0203e4;
		public static final int netease_mpay_ps_codescanner__alert_dialog_single_button_state_pressed = 0x7f0203e5;
	}

	public static final class layout {
		public static final int netease_mpay_ps_codescanner__auth = 0x7f0300c9;
		public static final int netease_mpay_ps_codescanner__login_alert_dialog = 0x7f0300ca;
		public static final int netease_mpay_ps_codescanner__login_progress_dialog = 0x7f0300cb;
	}

	public static final class string {
		public static final int netease_mpay_ps_codescanner__in_login_progress = 0x7f0501f3;
		public static final int netease_mpay_ps_codescanner__cancel = 0x7f0501f1;
		public static final int netease_mpay_ps_codescanner__attention = 0x7f0501f0;
		public static final int netease_mpay_ps_codescanner__network_err_no_perr_certificate_date_error = 0x7f050203;
		public static final int netease_mpay_ps_codescanner__network_err_no_perr_certificate = 0x7f050202;
		public static final int netease_mpay_ps_codescanner__retry = 0x7f050208;
		public static final int netease_mpay_ps_codescanner__scan_err_payment_uid = 0x7f050209;
		public static final int netease_mpay_ps_codescanner__confirmed = 0x7f0501f2;
		public static final int netease_mpay_ps_codescanner__scan_err_qrcode = 0x7f05020a;
		public static final int netease_mpay_ps_codescanner__login_qrcode_confirm = 0x7f0501f8;
		public static final int netease_mpay_ps_codescanner__login_cannot_support_cold_start = 0x7f0501f6;
		public static final int netease_mpay_ps_codescanner__login_block = 0x7f0501f5;
		public static final int netease_mpay_ps_codescanner__login_retry = 0x7f0501fb;
		public static final int netease_mpay_ps_codescanner__login_qrcode_scan_nopay = 0x7f0501f9;
		public static final int netease_mpay_ps_codescanner__login_qrcode_scan_retry = 0x7f0501fa;
		public static final int netease_mpay_ps_codescanner__login_confirms = 0x7f0501f7;
		public static final int netease_mpay_ps_codescanner__in_progress = 0x7f0501f4;
		public static final int netease_mpay_ps_codescanner__network_err_cmwap_bad_network = 0x7f0501fd;
		public static final int netease_mpay_ps_codescanner__network_err_request_method = 0x7f050205;
		public static final int netease_mpay_ps_codescanner__network_err_server_read = 0x7f050206;
		public static final int netease_mpay_ps_codescanner__network_err_param_encoding = 0x7f050204;
		public static final int netease_mpay_ps_codescanner__network_err_invalid_url_address = 0x7f050201;
		public static final int netease_mpay_ps_codescanner__network_err_data_parsing = 0x7f0501fe;
		public static final int netease_mpay_ps_codescanner__network_err_illegal_param = 0x7f050200;
		public static final int netease_mpay_ps_codescanner__network_err_client_protocol = 0x7f0501fc;
		public static final int netease_mpay_ps_codescanner__network_err_server_status = 0x7f050207;
		public static final int netease_mpay_ps_codescanner__network_err_fetchurl_others = 0x7f0501ff;
	}

	public static final class id {
		public static final int netease_mpay_ps_codescanner__button_dividing_line = 0x7f0a0307;
		public static final int netease_mpay_ps_codescanner__loading = 0x7f0a0308;
		public static final int netease_mpay_ps_codescanner__login_text = 0x7f0a030a;
		public static final int netease_mpay_ps_codescanner__alert_title = 0x7f0a0306;
		public static final int netease_mpay_ps_codescanner__login_alert_dialog = 0x7f0a0309;
		public static final int netease_mpay_ps_codescanner__alert_negative = 0x7f0a0304;
		public static final int netease_mpay_ps_codescanner__alert_positive = 0x7f0a0305;
		public static final int netease_mpay_ps_codescanner__alert_message = 0x7f0a0303;
	}

	public static final class dimen {
		public static final int netease_mpay_ps_codescanner__alert_dialog_button_height = 0x7f08038d;
		public static final int netease_mpay_ps_codescanner__login_scancode_err_dialog_width = 0x7f080399;
		public static final int netease_mpay_ps_codescanner__login_alert_dialog_button_margin_top = 0x7f08038e;
		public static final int netease_mpay_ps_codescanner__login_alert_dialog_paddding_top = 0x7f080394;
		public static final int netease_mpay_ps_codescanner__login_alert_dialog_paddding_left = 0x7f080392;
		public static final int netease_mpay_ps_codescanner__login_alert_dialog_paddding_right = 0x7f080393;
		public static final int netease_mpay_ps_codescanner__login_alert_dialog_message_margin_top = 0x7f080390;
		public static final int netease_mpay_ps_codescanner__login_alert_dialog_message_text = 0x7f080391;
		public static final int netease_mpay_ps_codescanner__login_alert_dialog_width = 0x7f080396;
		public static final int netease_mpay_ps_codescanner__login_text_normal = 0x7f08039a;
		public static final int netease_mpay_ps_codescanner__login_panel_padding_horizontal = 0x7f080397;
		public static final int netease_mpay_ps_codescanner__login_alert_dialog_corner = 0x7f08038f;
		public static final int netease_mpay_ps_codescanner__login_panel_padding_vertical = 0x7f080398;
		public static final int netease_mpay_ps_codescanner__login_alert_dialog_title_text = 0x7f080395;
	}

	public static final class style {
		public static final int NeteaseMpayCodeScanner_Login_ProgressDialog = 0x7f0604c4;
		public static final int NeteaseMpayCodeScanner_AlertDialog = 0x7f0604c3;
	}

	public static final class color {
		public static final int netease_mpay_ps_codescanner__font_color_gray = 0x7f040372;
		public static final int netease_mpay_ps_codescanner__background_color_black_transparent_09 = 0x7f04036c;
		public static final int netease_mpay_ps_codescanner__color_white = 0x7f040371;
		public static final int netease_mpay_ps_codescanner__color_green = 0x7f040370;
		public static final int netease_mpay_ps_codescanner__color_gray_66 = 0x7f04036f;
		public static final int netease_mpay_ps_codescanner__alert_button_font_color = 0x7f040369;
		public static final int netease_mpay_ps_codescanner__alert_message_color = 0x7f04036b;
		public static final int netease_mpay_ps_codescanner__button_white_background_pressed_color = 0x7f04036d;
		public static final int netease_mpay_ps_codescanner__alert_divider_color = 0x7f04036a;
		public static final int netease_mpay_ps_codescanner__alert_background_color = 0x7f040368;
		public static final int netease_mpay_ps_codescanner__color_black_transparent_09 = 0x7f04036e;
	}

}
