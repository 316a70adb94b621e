package com.aldedex.app;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int Theme_AldeDex = 2131296265;
    }

    public static final class xml {
        private xml() {}
        // res/xml/network_security_config.xml
        public static int network_security_config = 2131427328;
    }
}
