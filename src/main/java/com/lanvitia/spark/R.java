package com.lanvitia.spark;

/**
 * Resource IDs.
 */
public final class R {
    private R() {}

    public static final class color {
        public static int primary = 2131034191;
        public static int primary_light = 2131034195;
        public static int primary_dark = 2131034192;
        public static int accent = 2131034137;
        public static int fire = 2131034170;
        public static int success = 2131034209;
        public static int danger = 2131034161;
        public static int danger_bg = 2131034162;
        public static int border = 2131034146;
        public static int divider = 2131034167;
        public static int chip_bg = 2131034160;
        public static int text_primary = 2131034219;
        public static int text_secondary = 2131034220;
        public static int white = 2131034224;
        public static int status_bg = 2131034208;
        public static int nav_bg = 2131034188;
        public static int input_bg = 2131034175;
        public static int card_bg = 2131034157;
        public static int card_bg_glass = 2131034158;
        public static int card_stroke = 2131034159;
        public static int switch_track = 2131034218;
        public static int switch_thumb = 2131034211;
        public static int switch_off_track = 2131034210;
        public static int thumb_off = 2131034221;
        public static int window_bg = 2131034225;
        private color() {}
    }

    public static final class dimen {
        public static int page_padding = 2131099763;
        public static int card_radius = 2131099730;
        public static int input_radius = 2131099747;
        public static int btn_radius = 2131099729;
        public static int space_sm = 2131099766;
        public static int space_md = 2131099765;
        public static int space_lg = 2131099764;
        private dimen() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_flame = 2131165286;
        public static int bg_gradient = 2131165270;
        public static int bg_card = 2131165268;
        public static int bg_input = 2131165271;
        public static int bg_chip = 2131165269;
        public static int bg_btn_primary = 2131165266;
        public static int bg_btn_secondary = 2131165267;
        public static int bg_btn_ghost = 2131165265;
        public static int bg_btn_danger = 2131165264;
        public static int bg_badge = 2131165263;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_DouyinFire = 2131624202;
        private style() {}
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_settings = 2131427357;
        public static int activity_update_log = 2131427358;
        private layout() {}
    }

    public static final class id {
        public static int btn_refresh = 2131230795;
        public static int btn_go_settings = 2131230793;
        public static int btn_save_session = 2131230797;
        public static int btn_send_now = 2131230798;
        public static int tv_current_version = 2131230916;
        public static int sw_enabled = 2131230889;
        public static int sw_keep_alive = 2131230890;
        public static int btn_auto_start = 2131230788;
        public static int tv_status = 2131230925;
        public static int tv_next_run = 2131230922;
        public static int tv_last_result = 2131230919;
        public static int btn_add_target = 2131230786;
        public static int btn_clear_target = 2131230791;
        public static int tv_target_count = 2131230926;
        public static int container_targets = 2131230810;
        public static int tv_target_empty = 2131230927;
        public static int btn_add_time = 2131230787;
        public static int card_time = 2131230803;
        public static int btn_clear_time = 2131230792;
        public static int container_times = 2131230811;
        public static int et_message = 2131230823;
        public static int btn_save_message = 2131230796;
        public static int btn_test_send = 2131230800;
        public static int btn_open_web = 2131230794;
        public static int btn_update_log = 2131230801;
        public static int container_logs = 2131230809;
        public static int tv_logs_empty = 2131230921;
        public static int btn_clear_logs = 2131230790;
        public static int btn_stop = 2131230799;
        public static int btn_bg_run = 2131230789;
        public static int tv_version = 2131230928;
        public static int tv_release = 2131230924;
        public static int tv_qq_group = 2131230923;
        public static int tv_group_link = 2131230917;
        public static int tv_author_douyin = 2131230915;
        public static int header = 2131230829;
        public static int tv_header_sub = 2131230918;
        public static int web_view = 2131230938;
        public static int progress = 2131230855;
        public static int bottom_bar = 2131230785;
        public static int tv_log_text = 2131230920;
        private id() {}
    }

    public static final class bool {
        public static int light_status_bar = 2130968579;
        public static int light_nav_bar = 2130968578;
        private bool() {}
    }

    public static final class xml {
        public static int network_security_config = 2131755008;
        private xml() {}
    }
}
