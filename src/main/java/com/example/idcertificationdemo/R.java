package com.example.idcertificationdemo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int off=0x7f020001;
        public static final int on=0x7f020002;
    }
    public static final class id {
        public static final int action_settings=0x7f080013;
        public static final int btn_bt=0x7f08000c;
        public static final int btn_otg=0x7f08000b;
        public static final int btn_test_id=0x7f080012;
        public static final int button_scan=0x7f080011;
        public static final int gridLayout=0x7f080000;
        public static final int iv_photo=0x7f080002;
        public static final int new_devices=0x7f080010;
        public static final int paired_devices=0x7f08000e;
        public static final int title_new_devices=0x7f08000f;
        public static final int title_paired_devices=0x7f08000d;
        public static final int tv_address=0x7f080006;
        public static final int tv_birthday=0x7f080005;
        public static final int tv_date=0x7f080009;
        public static final int tv_ehtnic=0x7f080004;
        public static final int tv_name=0x7f080001;
        public static final int tv_number=0x7f080007;
        public static final int tv_org=0x7f080008;
        public static final int tv_result=0x7f08000a;
        public static final int tv_sex=0x7f080003;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int device_list=0x7f030001;
        public static final int device_name=0x7f030002;
        public static final int nfc_test=0x7f030003;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int IDLabelStyle=0x7f060003;
        public static final int IDTextStyle=0x7f060004;
        public static final int device_style=0x7f060002;
    }
}
