package com.example.dsbardodeapk;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f020002;
        public static int ic_launcher_background = 0x7f020005;
        public static int purple_200 = 0x7f020008;
        public static int purple_500 = 0x7f020009;
        public static int purple_700 = 0x7f02000a;
        public static int teal_200 = 0x7f02000b;
        public static int teal_700 = 0x7f02000c;
        public static int white = 0x7f02000f;
    }

    public static final class drawable {
        private drawable() {}

        public static int dsapps_logo = 0x7f040001;
        public static int ic_addcodigo = 0x7f040002;
        public static int ic_codbarra = 0x7f040009;
        public static int ic_inventory = 0x7f04000a;
        public static int ic_launcher_background = 0x7f04000b;
        public static int ic_launcher_foreground = 0x7f04000c;
        public static int ic_price = 0x7f04000d;
        public static int ic_report = 0x7f04000e;
        public static int ic_salir = 0x7f04000f;
        public static int ic_settings = 0x7f040010;
        public static int logo_app = 0x7f040011;
        public static int logo_app_barcode = 0x7f040012;
        public static int logo_app_blanco = 0x7f040013;
        public static int logo_ds = 0x7f040014;
        public static int logo_ds_app = 0x7f040015;
        public static int logo_ds_barcode = 0x7f040016;
        public static int logo_ds_barcode_a = 0x7f040017;
        public static int logo_ds_barcode_sf = 0x7f040018;
        public static int logo_dsbarcode_v2 = 0x7f040019;
        public static int saint_blanco = 0x7f040026;
        public static int servidor_sql = 0x7f040027;
        public static int valores = 0x7f040028;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_DsBardodeApk = 0x7f0b0008;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int file_paths = 0x7f0d0002;
    }
}
