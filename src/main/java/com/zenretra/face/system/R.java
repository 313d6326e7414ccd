package com.zenretra.face.system;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int color_FF4E5C67 = 2131099768;
        public static final int gray_100_F6F7F8 = 2131099937;
        private color() {
        }
    }
}
