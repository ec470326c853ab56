package cx.makaveli.flashoncall;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int andronizer=0x7f020000;
        public static final int checkbox_checked=0x7f020001;
        public static final int checkbox_unchecked=0x7f020002;
        public static final int flash_on_mail=0x7f020003;
        public static final int low_battery=0x7f020004;
        public static final int rounded_corners=0x7f020005;
        public static final int star=0x7f020006;
        public static final int talking_currency_converter=0x7f020007;
    }
    public static final class id {
        public static final int checkbox_battery_saver_mode=0x7f0a0014;
        public static final int checkbox_messages=0x7f0a000f;
        public static final int checkbox_normal_mode=0x7f0a0003;
        public static final int checkbox_silent_mode=0x7f0a0007;
        public static final int checkbox_vibrate_mode=0x7f0a0005;
        public static final int layout_footer=0x7f0a0000;
        public static final int layout_message=0x7f0a001f;
        public static final int sb_flashes_per_interval=0x7f0a000a;
        public static final int sb_flashes_per_message=0x7f0a0012;
        public static final int sb_flashing_speed=0x7f0a000d;
        public static final int sb_tv_battery_min_level=0x7f0a0017;
        public static final int startAppBanner=0x7f0a001c;
        public static final int tv_app_name=0x7f0a0022;
        public static final int tv_battery_min_level=0x7f0a0015;
        public static final int tv_battery_min_level_indicator=0x7f0a0016;
        public static final int tv_battery_saver_mode=0x7f0a0013;
        public static final int tv_enable_flash=0x7f0a0001;
        public static final int tv_facebook=0x7f0a001b;
        public static final int tv_flashes_per_interval=0x7f0a0008;
        public static final int tv_flashes_per_interval_indicator=0x7f0a0009;
        public static final int tv_flashes_per_message=0x7f0a0010;
        public static final int tv_flashes_per_message_indicator=0x7f0a0011;
        public static final int tv_flashing_speed=0x7f0a000b;
        public static final int tv_flashing_speed_indicator=0x7f0a000c;
        public static final int tv_loading=0x7f0a0023;
        public static final int tv_message=0x7f0a0020;
        public static final int tv_message_ok=0x7f0a0021;
        public static final int tv_messages=0x7f0a000e;
        public static final int tv_more_free_apps=0x7f0a001a;
        public static final int tv_normal_mode=0x7f0a0002;
        public static final int tv_on_off_status_indicator=0x7f0a001e;
        public static final int tv_on_off_status_text=0x7f0a001d;
        public static final int tv_silent_mode=0x7f0a0006;
        public static final int tv_test_call=0x7f0a0018;
        public static final int tv_test_messages=0x7f0a0019;
        public static final int tv_vibrate_mode=0x7f0a0004;
    }
    public static final class anim {
        public static final int slide_down=0x7f050000;
        public static final int slide_up=0x7f050001;
    }
    public static final class dimen {
        public static final int padding_large=0x7f070000;
        public static final int padding_medium=0x7f070001;
        public static final int padding_small=0x7f070002;
    }
    public static final class string {
        public static final int app_icon=0x7f080000;
        public static final int app_name=0x7f080001;
        public static final int app_version=0x7f080002;
        public static final int battery_saver_mode=0x7f080003;
        public static final int blink_interval=0x7f080004;
        public static final int call_flash_test=0x7f080005;
        public static final int checkbox_battery=0x7f080006;
        public static final int checkbox_messages=0x7f080007;
        public static final int checkbox_normal_mode=0x7f080008;
        public static final int checkbox_silent_mode=0x7f080009;
        public static final int checkbox_vibrate_mode=0x7f08000a;
        public static final int enable_flashing_for=0x7f08000b;
        public static final int facebook=0x7f08000c;
        public static final int flashes_amount=0x7f08000d;
        public static final int flashes_per_message=0x7f08000e;
        public static final int footer_separator=0x7f08000f;
        public static final int free_app=0x7f080010;
        public static final int loading=0x7f080011;
        public static final int messages_flash_test=0x7f080012;
        public static final int minimum_battery_level=0x7f080013;
        public static final int more_free_apps=0x7f080014;
        public static final int normal_mode=0x7f080015;
        public static final int off=0x7f080016;
        public static final int ok=0x7f080017;
        public static final int on=0x7f080018;
        public static final int rate_dialog_button=0x7f080019;
        public static final int rate_dialog_cancel=0x7f08001a;
        public static final int rate_dialog_message=0x7f08001b;
        public static final int rate_dialog_title=0x7f08001c;
        public static final int silent_mode=0x7f08001d;
        public static final int sms_and_mms=0x7f08001e;
        public static final int tap_to_turn_off=0x7f08001f;
        public static final int tap_to_turn_on=0x7f080020;
        public static final int tap_turn_on=0x7f080021;
        public static final int vibrate_mode=0x7f080022;
        public static final int website=0x7f080023;
    }
    public static final class style {
        public static final int AppTheme=0x7f090000;
        public static final int MyTheme=0x7f090001;
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
        public static final int splash_screen=0x7f040001;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class raw {
        public static final int sound=0x7f060000;
    }
}
