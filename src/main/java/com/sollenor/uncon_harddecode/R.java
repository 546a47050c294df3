package com.sollenor.uncon_harddecode;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int uncon = 0x7f070083;
        private drawable() {
        }
    }

}
