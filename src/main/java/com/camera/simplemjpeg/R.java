package com.camera.simplemjpeg;

public final class R {
    public static final class array {
        public static final int resolution_array = 2130903040;
    }
    public static final class drawable {
        public static final int ic_launcher = 2131230836;
    }
    public static final class id {
        public static final int address1_decrement = 2131296285;
        public static final int address1_increment = 2131296286;
        public static final int address1_input = 2131296287;
        public static final int address2_decrement = 2131296288;
        public static final int address2_increment = 2131296289;
        public static final int address2_input = 2131296290;
        public static final int address3_decrement = 2131296291;
        public static final int address3_increment = 2131296292;
        public static final int address3_input = 2131296293;
        public static final int address4_decrement = 2131296294;
        public static final int address4_increment = 2131296295;
        public static final int address4_input = 2131296296;
        public static final int command_input = 2131296322;
        public static final int command_radiogroup = 2131296323;
        public static final int command_streaming = 2131296324;
        public static final int command_videofeed = 2131296325;
        public static final int height_input = 2131296359;
        public static final int mv = 2131296386;
        public static final int port_80 = 2131296402;
        public static final int port_8080 = 2131296403;
        public static final int port_input = 2131296404;
        public static final int port_radiogroup = 2131296405;
        public static final int resolution_spinner = 2131296413;
        public static final int settings = 2131296446;
        public static final int settings_done = 2131296447;
        public static final int width_input = 2131296504;
    }
    public static final class layout {
        public static final int main = 2131427377;
        public static final int option_menu = 2131427393;
        public static final int settings = 2131427397;
    }
    public static final class string {
        public static final int address_dot = 2131623969;
        public static final int app_name = 2131623970;
        public static final int command_setting_label = 2131623985;
        public static final int command_streaming = 2131623986;
        public static final int command_streaming_with_explanation = 2131623987;
        public static final int command_videofeed = 2131623988;
        public static final int command_videofeed_with_explanation = 2131623989;
        public static final int digits_decrement = 2131623996;
        public static final int digits_increment = 2131623997;
        public static final int ip_setting_label = 2131624005;
        public static final int port_80 = 2131624022;
        public static final int port_8080 = 2131624023;
        public static final int port_8080_with_explanation = 2131624024;
        public static final int port_80_with_explanation = 2131624025;
        public static final int port_setting_label = 2131624026;
        public static final int resolution_label = 2131624030;
        public static final int resolution_times = 2131624031;
        public static final int settings = 2131624037;
        public static final int settings_done = 2131624038;
        public static final int title_connecting = 2131624045;
        public static final int title_disconnected = 2131624046;
        public static final int title_imageerror = 2131624047;
    }
}
