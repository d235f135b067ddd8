package vn.zalnono;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_bt = 2131034112;

        private drawable() {
        }
    }
}
