package com.dalsalia;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f050283;

    private color() {}
  }

  public static final class drawable {
    public static int ic_channel_sms = 0x7f07007f;

    public static int ic_channel_voice = 0x7f070080;

    public static int ic_channel_whatsapp = 0x7f070081;

    public static int ic_error = 0x7f070085;

    public static int ic_launcher_foreground = 0x7f07008c;

    public static int ic_ok = 0x7f070094;

    public static int ic_warn = 0x7f070097;

    public static int ic_wukong_logo = 0x7f070098;

    public static int scan = 0x7f0700b8;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0015;

    private mipmap() {}
  }

  public static final class raw {
    public static int test = 0x7f0e0001;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f0035;

    public static int back = 0x7f0f0037;

    public static int back_countdown = 0x7f0f0038;

    public static int cabinet_device_id_hint = 0x7f0f003e;

    public static int cabinet_device_id_title = 0x7f0f003f;

    public static int channel_contact_service = 0x7f0f0048;

    public static int channel_last_used = 0x7f0f0049;

    public static int channel_load_failed = 0x7f0f004a;

    public static int channel_selection_cancel = 0x7f0f004b;

    public static int channel_selection_confirm = 0x7f0f004c;

    public static int channel_selection_confirm_phone = 0x7f0f004d;

    public static int channel_selection_verify_phone = 0x7f0f004e;

    public static int checking_gate = 0x7f0f0052;

    public static int clear_store = 0x7f0f0054;

    public static int close = 0x7f0f0056;

    public static int close_countdown = 0x7f0f0057;

    public static int close_gate = 0x7f0f0059;

    public static int code_send_failed = 0x7f0f005b;

    public static int code_sending = 0x7f0f005c;

    public static int code_sent = 0x7f0f005d;

    public static int code_sent_via_sms = 0x7f0f005e;

    public static int code_sent_via_voice = 0x7f0f005f;

    public static int code_sent_via_whatsapp = 0x7f0f0060;

    public static int confirm = 0x7f0f0067;

    public static int confirm_clear_store = 0x7f0f0068;

    public static int confirm_rotate_ccw = 0x7f0f0069;

    public static int confirm_rotate_cw = 0x7f0f006a;

    public static int contact_service = 0x7f0f006b;

    public static int contact_service_wa = 0x7f0f006c;

    public static int coupon_claim = 0x7f0f006d;

    public static int coupon_claim_failed = 0x7f0f006e;

    public static int coupon_code_hint = 0x7f0f006f;

    public static int coupon_discount = 0x7f0f0070;

    public static int coupon_input_code = 0x7f0f0071;

    public static int coupon_no_available = 0x7f0f0072;

    public static int coupon_no_use = 0x7f0f0073;

    public static int coupon_select = 0x7f0f0074;

    public static int coupon_select_title = 0x7f0f0075;

    public static int coupon_use = 0x7f0f0076;

    public static int coupon_used = 0x7f0f0077;

    public static int current_station = 0x7f0f0078;

    public static int delete = 0x7f0f009a;

    public static int device_mode_phone = 0x7f0f009b;

    public static int device_mode_scan = 0x7f0f009c;

    public static int enter_bind_code = 0x7f0f00a0;

    public static int enter_code = 0x7f0f00a1;

    public static int enter_maintenance_code = 0x7f0f00a2;

    public static int enter_phone = 0x7f0f00a3;

    public static int error = 0x7f0f00a4;

    public static int error_cannot_get_local_ip = 0x7f0f00a5;

    public static int error_cannot_parse_network = 0x7f0f00a6;

    public static int exit_maintenance = 0x7f0f00a8;

    public static int gate_closing_in = 0x7f0f00af;

    public static int gate_contact_service = 0x7f0f00b0;

    public static int gate_failed = 0x7f0f00b1;

    public static int gate_not_found = 0x7f0f00b2;

    public static int gate_online = 0x7f0f00b3;

    public static int gate_opened = 0x7f0f00b4;

    public static int go_to_mode_selection = 0x7f0f00b5;

    public static int invalid_maintenance_code = 0x7f0f00ba;

    public static int maintenance_mode = 0x7f0f00bc;

    public static int membership_back = 0x7f0f00bd;

    public static int membership_balance = 0x7f0f00be;

    public static int membership_balance_pay = 0x7f0f00bf;

    public static int membership_cancel = 0x7f0f00c0;

    public static int membership_cart_total = 0x7f0f00c1;

    public static int membership_code_input_title = 0x7f0f00c2;

    public static int membership_intro_header = 0x7f0f00c3;

    public static int membership_member_header = 0x7f0f00c4;

    public static int membership_member_total = 0x7f0f00c5;

    public static int membership_open_door = 0x7f0f00c6;

    public static int membership_pay_amount = 0x7f0f00c7;

    public static int membership_pay_with_balance = 0x7f0f00c8;

    public static int membership_phone_input_title = 0x7f0f00c9;

    public static int membership_phone_login = 0x7f0f00ca;

    public static int membership_section_account = 0x7f0f00cb;

    public static int membership_section_payment = 0x7f0f00cc;

    public static int membership_skip_octopus_suffix = 0x7f0f00cd;

    public static int membership_skip_prefix = 0x7f0f00ce;

    public static int membership_skip_qr_suffix = 0x7f0f00cf;

    public static int membership_top_up_label = 0x7f0f00d0;

    public static int membership_top_up_needed = 0x7f0f00d1;

    public static int membership_topup_alipay = 0x7f0f00d2;

    public static int membership_topup_octopus = 0x7f0f00d3;

    public static int membership_topup_wechat = 0x7f0f00d4;

    public static int menu_brightness = 0x7f0f00d5;

    public static int menu_close_door = 0x7f0f00d6;

    public static int menu_daily_restart = 0x7f0f00d7;

    public static int menu_daily_restart_off = 0x7f0f00d8;

    public static int menu_display = 0x7f0f00d9;

    public static int menu_downloading = 0x7f0f00da;

    public static int menu_font = 0x7f0f00db;

    public static int menu_force_stop = 0x7f0f00dc;

    public static int menu_install_apk = 0x7f0f00dd;

    public static int menu_installing = 0x7f0f00de;

    public static int menu_launch_settings = 0x7f0f00df;

    public static int menu_mobile_data = 0x7f0f00e0;

    public static int menu_mobile_data_network = 0x7f0f00e1;

    public static int menu_modify_base_url = 0x7f0f00e2;

    public static int menu_open_cabinet = 0x7f0f00e3;

    public static int menu_open_door = 0x7f0f00e4;

    public static int menu_play_audio = 0x7f0f00e5;

    public static int menu_pointer = 0x7f0f00e6;

    public static int menu_query_octopus = 0x7f0f00e7;

    public static int menu_read_qr_code = 0x7f0f00e8;

    public static int menu_reboot = 0x7f0f00e9;

    public static int menu_restart_app = 0x7f0f00ea;

    public static int menu_rotate_ccw = 0x7f0f00eb;

    public static int menu_rotate_cw = 0x7f0f00ec;

    public static int menu_section_cabinet = 0x7f0f00ed;

    public static int menu_section_device = 0x7f0f00ee;

    public static int menu_section_octopus = 0x7f0f00ef;

    public static int menu_section_qr_code = 0x7f0f00f0;

    public static int menu_section_settings = 0x7f0f00f1;

    public static int menu_section_spring = 0x7f0f00f2;

    public static int menu_section_store = 0x7f0f00f3;

    public static int menu_section_system = 0x7f0f00f4;

    public static int menu_set_launcher = 0x7f0f00f5;

    public static int menu_shutdown = 0x7f0f00f6;

    public static int menu_spring_rotate = 0x7f0f00f7;

    public static int menu_startup = 0x7f0f00f8;

    public static int menu_status_bar = 0x7f0f00f9;

    public static int menu_three_button_nav = 0x7f0f00fa;

    public static int menu_volume = 0x7f0f00fb;

    public static int menu_wifi_network = 0x7f0f00fc;

    public static int menu_wifi_not_connected = 0x7f0f00fd;

    public static int mode_gate = 0x7f0f00fe;

    public static int mode_selection_title = 0x7f0f00ff;

    public static int mode_station = 0x7f0f0100;

    public static int mode_vending = 0x7f0f0101;

    public static int network_disconnected = 0x7f0f0125;

    public static int network_excellent = 0x7f0f0126;

    public static int network_fair = 0x7f0f0127;

    public static int network_good = 0x7f0f0128;

    public static int network_latency = 0x7f0f0129;

    public static int network_latency_na = 0x7f0f012a;

    public static int network_poor = 0x7f0f012b;

    public static int network_status = 0x7f0f012c;

    public static int network_strength = 0x7f0f012d;

    public static int network_unbound = 0x7f0f012e;

    public static int no_code_received = 0x7f0f012f;

    public static int no_options_available = 0x7f0f0131;

    public static int no_sms = 0x7f0f0132;

    public static int no_stations = 0x7f0f0133;

    public static int octopus_back = 0x7f0f0135;

    public static int octopus_balance_title = 0x7f0f0136;

    public static int octopus_cancel = 0x7f0f0137;

    public static int octopus_close_in_seconds = 0x7f0f0138;

    public static int octopus_confirm_failed_title = 0x7f0f0139;

    public static int octopus_connect_failed = 0x7f0f013a;

    public static int octopus_connecting = 0x7f0f013b;

    public static int octopus_door_opened = 0x7f0f013c;

    public static int octopus_enquiry_card_id = 0x7f0f013d;

    public static int octopus_enquiry_recent_tx = 0x7f0f013e;

    public static int octopus_enquiry_title = 0x7f0f013f;

    public static int octopus_enquiry_waiting = 0x7f0f0140;

    public static int octopus_last_add_value_by_on = 0x7f0f0141;

    public static int octopus_next = 0x7f0f0142;

    public static int octopus_open_failed = 0x7f0f0143;

    public static int octopus_processing = 0x7f0f0144;

    public static int octopus_receipt_amount_deducted = 0x7f0f0145;

    public static int octopus_receipt_card_no = 0x7f0f0146;

    public static int octopus_receipt_datetime = 0x7f0f0147;

    public static int octopus_receipt_device_no = 0x7f0f0148;

    public static int octopus_receipt_discount = 0x7f0f0149;

    public static int octopus_receipt_payment_label = 0x7f0f014a;

    public static int octopus_receipt_receipt_no = 0x7f0f014b;

    public static int octopus_receipt_remaining_value = 0x7f0f014c;

    public static int octopus_receipt_shop_no = 0x7f0f014d;

    public static int octopus_receipt_title = 0x7f0f014e;

    public static int octopus_receipt_total = 0x7f0f014f;

    public static int octopus_receipt_transaction_id = 0x7f0f0150;

    public static int octopus_refund_instruction = 0x7f0f0151;

    public static int octopus_retry = 0x7f0f0152;

    public static int octopus_some_doors_failed = 0x7f0f0153;

    public static int octopus_tap_card_title = 0x7f0f0154;

    public static int octopus_tap_failed = 0x7f0f0155;

    public static int octopus_tap_prompt = 0x7f0f0156;

    public static int octopus_topup_failed = 0x7f0f0157;

    public static int octopus_value_type_aavs = 0x7f0f0158;

    public static int octopus_value_type_cash = 0x7f0f0159;

    public static int octopus_value_type_online = 0x7f0f015a;

    public static int opening_gate = 0x7f0f015d;

    public static int phone_hint = 0x7f0f017a;

    public static int please_wait = 0x7f0f017b;

    public static int points_account = 0x7f0f017c;

    public static int points_deducted_format = 0x7f0f017d;

    public static int points_deduction_title = 0x7f0f017e;

    public static int points_earn = 0x7f0f017f;

    public static int points_earned_format = 0x7f0f0180;

    public static int points_gatepass = 0x7f0f0181;

    public static int points_hippo = 0x7f0f0182;

    public static int points_insufficient_toast = 0x7f0f0183;

    public static int points_my_gatepass = 0x7f0f0184;

    public static int points_my_hippo = 0x7f0f0185;

    public static int points_no_use = 0x7f0f0186;

    public static int points_will_use = 0x7f0f0187;

    public static int qr_code_clear = 0x7f0f0188;

    public static int qr_code_close = 0x7f0f0189;

    public static int qr_code_connecting = 0x7f0f018a;

    public static int qr_code_reader_title = 0x7f0f018b;

    public static int qr_code_retry = 0x7f0f018c;

    public static int qr_code_waiting = 0x7f0f018d;

    public static int redemption_blocked = 0x7f0f0190;

    public static int redemption_confirm_button = 0x7f0f0191;

    public static int redemption_confirm_title = 0x7f0f0192;

    public static int redemption_hippo_points = 0x7f0f0193;

    public static int redemption_missing_points = 0x7f0f0194;

    public static int redemption_my_points = 0x7f0f0195;

    public static int redemption_pay_shortfall_balance = 0x7f0f0196;

    public static int redemption_pay_shortfall_hint = 0x7f0f0197;

    public static int redemption_points_format = 0x7f0f0198;

    public static int redemption_points_required = 0x7f0f0199;

    public static int redemption_points_used = 0x7f0f019a;

    public static int redemption_preview_failed = 0x7f0f019b;

    public static int redemption_shortfall_amount = 0x7f0f019c;

    public static int resend = 0x7f0f019e;

    public static int resend_via_sms = 0x7f0f019f;

    public static int resend_via_voice = 0x7f0f01a0;

    public static int resend_via_whatsapp = 0x7f0f01a1;

    public static int resend_wait = 0x7f0f01a2;

    public static int restart_toast = 0x7f0f01a3;

    public static int retry = 0x7f0f01a4;

    public static int retry_countdown = 0x7f0f01a5;

    public static int scan_already_shipped = 0x7f0f01aa;

    public static int scan_already_shipped_message = 0x7f0f01ab;

    public static int scan_create_failed = 0x7f0f01ac;

    public static int scan_failed = 0x7f0f01ad;

    public static int scan_network_error = 0x7f0f01ae;

    public static int scan_not_received = 0x7f0f01af;

    public static int scan_processing = 0x7f0f01b0;

    public static int scan_processing_toast = 0x7f0f01b1;

    public static int scan_processing_wait = 0x7f0f01b2;

    public static int scan_prompt = 0x7f0f01b3;

    public static int scan_success = 0x7f0f01b4;

    public static int scan_timeout = 0x7f0f01b5;

    public static int scanning_network = 0x7f0f01b6;

    public static int select_mode_prompt = 0x7f0f01ba;

    public static int select_station = 0x7f0f01bb;

    public static int send_via_sms = 0x7f0f01bd;

    public static int send_via_sms_from_voice = 0x7f0f01be;

    public static int send_via_voice = 0x7f0f01bf;

    public static int send_via_whatsapp = 0x7f0f01c0;

    public static int sending_code = 0x7f0f01c1;

    public static int service_phone = 0x7f0f01c3;

    public static int sign_in_failed = 0x7f0f01c6;

    public static int spring_rotate_all = 0x7f0f01c8;

    public static int spring_rotate_failed = 0x7f0f01c9;

    public static int spring_rotate_title = 0x7f0f01ca;

    public static int store_not_found = 0x7f0f01cc;

    public static int unable_connect_server = 0x7f0f01e2;

    public static int vending_add_to_cart = 0x7f0f01e4;

    public static int vending_amount_paid = 0x7f0f01e5;

    public static int vending_blocked_default_message = 0x7f0f01e6;

    public static int vending_blocked_title = 0x7f0f01e7;

    public static int vending_cancel_countdown = 0x7f0f01e8;

    public static int vending_cart_clear = 0x7f0f01e9;

    public static int vending_cart_count = 0x7f0f01ea;

    public static int vending_cart_empty = 0x7f0f01eb;

    public static int vending_cart_summary = 0x7f0f01ec;

    public static int vending_cart_summary_points = 0x7f0f01ed;

    public static int vending_cart_timeout_tooltip = 0x7f0f01ee;

    public static int vending_cart_title = 0x7f0f01ef;

    public static int vending_cart_total = 0x7f0f01f0;

    public static int vending_change_group = 0x7f0f01f1;

    public static int vending_checkout_button = 0x7f0f01f2;

    public static int vending_checkout_failed = 0x7f0f01f3;

    public static int vending_close = 0x7f0f01f4;

    public static int vending_close_in_seconds = 0x7f0f01f5;

    public static int vending_door_failed_message = 0x7f0f01f6;

    public static int vending_door_failed_title = 0x7f0f01f7;

    public static int vending_door_locked_hint = 0x7f0f01f8;

    public static int vending_door_locked_title = 0x7f0f01f9;

    public static int vending_door_opened_hint = 0x7f0f01fa;

    public static int vending_door_opened_hint_locking = 0x7f0f01fb;

    public static int vending_door_opened_title = 0x7f0f01fc;

    public static int vending_door_uncertain_message = 0x7f0f01fd;

    public static int vending_door_uncertain_title = 0x7f0f01fe;

    public static int vending_insufficient_balance = 0x7f0f01ff;

    public static int vending_login_for_member_price = 0x7f0f0200;

    public static int vending_login_for_member_price_save = 0x7f0f0201;

    public static int vending_member_price = 0x7f0f0202;

    public static int vending_member_price_line1 = 0x7f0f0203;

    public static int vending_member_price_line2 = 0x7f0f0204;

    public static int vending_network_error = 0x7f0f0205;

    public static int vending_no_groups = 0x7f0f0206;

    public static int vending_no_products = 0x7f0f0207;

    public static int vending_no_redeemable_products = 0x7f0f0208;

    public static int vending_opening_door = 0x7f0f0209;

    public static int vending_order_no = 0x7f0f020a;

    public static int vending_order_time = 0x7f0f020b;

    public static int vending_order_total = 0x7f0f020c;

    public static int vending_original_price = 0x7f0f020d;

    public static int vending_pay = 0x7f0f020e;

    public static int vending_payment_qr_title = 0x7f0f020f;

    public static int vending_payment_successful = 0x7f0f0210;

    public static int vending_payment_waiting = 0x7f0f0211;

    public static int vending_phone = 0x7f0f0212;

    public static int vending_points_shortfall_ok = 0x7f0f0213;

    public static int vending_points_suffix = 0x7f0f0214;

    public static int vending_price = 0x7f0f0215;

    public static int vending_qr_amount = 0x7f0f0216;

    public static int vending_qr_cancel = 0x7f0f0217;

    public static int vending_qr_cancel_countdown = 0x7f0f0218;

    public static int vending_qr_cancelled = 0x7f0f0219;

    public static int vending_qr_creating = 0x7f0f021a;

    public static int vending_qr_error_close = 0x7f0f021b;

    public static int vending_qr_error_close_countdown = 0x7f0f021c;

    public static int vending_qr_error_title = 0x7f0f021d;

    public static int vending_qr_scan_alipay = 0x7f0f021e;

    public static int vending_qr_scan_wechat = 0x7f0f021f;

    public static int vending_qr_waiting = 0x7f0f0220;

    public static int vending_redeem = 0x7f0f0221;

    public static int vending_select_group = 0x7f0f0222;

    public static int vending_some_doors_failed = 0x7f0f0223;

    public static int vending_stock = 0x7f0f0224;

    public static int vending_stock_prefix = 0x7f0f0225;

    public static int vending_tab_buy = 0x7f0f0226;

    public static int vending_tab_redeem = 0x7f0f0227;

    public static int vending_taking_goods = 0x7f0f0228;

    public static int vending_vending_machine = 0x7f0f0229;

    public static int verifying_code = 0x7f0f022a;

    public static int via_sms = 0x7f0f022b;

    public static int via_whatsapp = 0x7f0f022c;

    public static int voice_call_hint = 0x7f0f022d;

    public static int voice_lang_en = 0x7f0f022e;

    public static int voice_lang_zh = 0x7f0f022f;

    public static int cancel = 0x7f0f0230;

    public static int ok = 0x7f0f0231;

    public static int change_confirmation_method = 0x7f0f0232;

    private string() {}
  }

  public static final class style {
    public static int Theme_GatePass = 0x7f100197;

    private style() {}
  }

  public static final class xml {
    public static int provider_paths = 0x7f120004;

    public static int usb_device_filter = 0x7f12000a;

    private xml() {}
  }
}
