package com.quasavex.picovrlib;

public final class R {
    private R() {}

    public static final class string {
        private string() {
        }

        public static final int dialog_button1_zh_CN = 2131427398;
        public static final int dialog_button2_zh_CN = 2131427399;
        public static final int dialog_content_gobcak_zh_CN = 2131427400;
        public static final int dialog_content_lost_zh_CN = 2131427401;
        public static final int dialog_content_toofar_zh_CN = 2131427402;
        public static final int dialog_title_zh_CN = 2131427403;
    }
}
