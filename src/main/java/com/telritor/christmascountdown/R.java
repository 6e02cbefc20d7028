package com.telritor.christmascountdown;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class drawable {
        public static final int banner = 0x7f010000;
        public static final int logo_christmas = 0x7f010001;
        public static final int logo_pscretn = 0x7f010002;
        public static final int logo_telritor = 0x7f010003;
        public static final int santa_hat = 0x7f010004;
    }
    public static final class raw {
        public static final int chime = 0x7f030000;
    }
    public static final class string {
        public static final int home_button_service_description = 0x7f040000;
        public static final int home_button_service_label = 0x7f040001;
    }
    public static final class xml {
        public static final int home_button_service = 0x7f050000;
        public static final int usb_devices = 0x7f050001;
    }
}
