package com.example.human.makevideo;

public final class R {
    public static final class color {
        public static final int colorAccent = 2131099689;
        public static final int colorPrimary = 2131099690;
        public static final int colorPrimaryDark = 2131099691;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;
    }
    public static final class string {
        public static final int app_name = 2131623970;
    }
}
