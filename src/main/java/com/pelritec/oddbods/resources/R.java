package com.pelritec.oddbods.resources;

public final class R {

    public static final class drawable {

        public static final int app_icon = 2131099733;

        public static final int notify_icon = 2131099823;
    }

    public static final class style {
        public static final int GCAlert = 2131558566;
        public static final int GCOverlay = 2131558567;
    }

    public static final class string {
        public static final int app_id = 2131492897;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131230724;
    }
}
