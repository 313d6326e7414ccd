package com.obrovio.udiskfileselector;

public final class R {

    public static final class color {
        public static int blue = 2131034672;
        public static int item_label_end = 2131034756;
        public static int item_label_start = 2131034757;
        public static int layout_recyclerview_end = 2131034758;
        public static int layout_recyclerview_start = 2131034759;
        public static int u_disk_divider = 2131034870;
        public static int u_disk_gray = 2131034871;
        public static int u_disk_text_1 = 2131034872;
        public static int u_disk_text_2 = 2131034873;
        public static int web_socket_padding = 2131034880;
        public static int white = 2131034881;

        private color() {
        }
    }

    public static final class dimen {
        public static int font_26 = 2131099804;
        public static int font_36 = 2131099805;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_body_shape = 2131165272;
        public static int bg_button = 2131165273;
        public static int bg_divider = 2131165274;
        public static int bg_file_item_shape = 2131165275;
        public static int bg_toolbar = 2131165276;
        public static int ic_arrow_left = 2131165302;
        public static int ic_arrow_right = 2131165303;
        public static int ic_empty = 2131165316;
        public static int ic_error = 2131165317;
        public static int ic_error_new = 2131165318;
        public static int ic_file_new = 2131165319;
        public static int ic_folder = 2131165320;
        public static int ic_picture = 2131165333;
        public static int ic_unknown_file = 2131165334;
        public static int ic_xls = 2131165337;

        private drawable() {
        }
    }

    public static final class id {
        public static int btReturn = 2131230813;
        public static int btSure = 2131230814;
        public static int ivArrowRight = 2131230951;
        public static int ivIcon = 2131230952;
        public static int ivState = 2131230953;
        public static int progressBar = 2131231034;
        public static int radioButton = 2131231038;
        public static int rvFiles = 2131231048;
        public static int stateView = 2131231112;
        public static int toolbarFragment = 2131231156;
        public static int tvFileName = 2131231168;
        public static int tvState = 2131231170;

        private id() {
        }
    }

    public static final class layout {
        public static int fragment_u_disk_file_selector = 2131427378;
        public static int item_file = 2131427382;
        public static int layout_state_view = 2131427385;

        private layout() {
        }
    }

    public static final class string {
        public static int failed_to_read_file = 2131689645;
        public static int file_is_empty = 2131689646;
        public static int return_to_the_upper_level = 2131689894;
        public static int sure = 2131689934;
        public static int sure_with_count = 2131689935;
        public static int u_disk_is_not_detected_please_reinsert = 2131689953;
        public static int usb_flash_drive_not_detected = 2131689955;

        private string() {
        }
    }

    private R() {
    }
}
