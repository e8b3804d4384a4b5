package pe.brimelix.demo;

public final class R {
    public static final class xml {
        public static final int argos_assistant = 0x7f040000;
        public static final int argos_recognition = 0x7f040001;
    }
    public static final class style { public static final int AppTheme = 0x7f030000; }
    public static final class raw {
        public static final int camera_front = 0x7f020000;
        public static final int camera_left = 0x7f020001;
        public static final int camera_orbit_atlas = 0x7f020002;
        public static final int camera_rear = 0x7f020003;
        public static final int camera_reverse_portrait = 0x7f020004;
        public static final int camera_reverse_split = 0x7f020005;
        public static final int camera_right = 0x7f020006;
        public static final int camera_surround = 0x7f020007;
        public static final int jac_exterior_360 = 0x7f020008;
        public static final int voice_arrived = 0x7f020009;
        public static final int voice_camera_front = 0x7f02000a;
        public static final int voice_camera_left = 0x7f02000b;
        public static final int voice_camera_rear = 0x7f02000c;
        public static final int voice_camera_right = 0x7f02000d;
        public static final int voice_camera_surround = 0x7f02000e;
        public static final int voice_cheapest_gasolina = 0x7f02000f;
        public static final int voice_cheapest_glp = 0x7f020010;
        public static final int voice_cheapest_gnv = 0x7f020011;
        public static final int voice_gasolina = 0x7f020012;
        public static final int voice_glp = 0x7f020013;
        public static final int voice_gnv = 0x7f020014;
        public static final int voice_help = 0x7f020015;
        public static final int voice_listen = 0x7f020016;
        public static final int voice_map = 0x7f020017;
        public static final int voice_nearest_gasolina = 0x7f020018;
        public static final int voice_nearest_glp = 0x7f020019;
        public static final int voice_nearest_gnv = 0x7f02001a;
        public static final int voice_no_results = 0x7f02001b;
        public static final int voice_offline = 0x7f02001c;
        public static final int voice_online = 0x7f02001d;
        public static final int voice_retry = 0x7f02001e;
        public static final int voice_route = 0x7f02001f;
        public static final int voice_unknown_place = 0x7f020020;
    }
    public static final class drawable {
        public static final int camera_poster = 0x7f010000;
        public static final int ic_argos = 0x7f010001;
        public static final int jac_dashboard = 0x7f010002;
        public static final int vehicle_top = 0x7f010003;
    }
}
