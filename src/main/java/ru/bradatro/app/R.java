package ru.bradatro.app;

/** Application resource IDs. */
public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int ld_bg = 0x7f020004;

        public static int ld_gold = 0x7f020005;
    }

    public static final class drawable {
        private drawable() {}

        public static int ff_injury = 0x7f040000;

        public static int ff_loot = 0x7f040001;

        public static int gi_achiev = 0x7f040002;

        public static int gi_auction = 0x7f040003;

        public static int gi_bag = 0x7f040004;

        public static int gi_bank = 0x7f040005;

        public static int gi_brdr = 0x7f040006;

        public static int gi_events = 0x7f040007;

        public static int gi_fights = 0x7f040008;

        public static int gi_friends = 0x7f040009;

        public static int gi_guild = 0x7f04000a;

        public static int gi_hunt = 0x7f04000b;

        public static int gi_location = 0x7f04000c;

        public static int gi_mail = 0x7f04000d;

        public static int gi_map_world = 0x7f04000e;

        public static int gi_pers = 0x7f04000f;

        public static int gi_podzemelie = 0x7f040010;

        public static int gi_quest = 0x7f040011;

        public static int gi_slot = 0x7f040012;

        public static int ic_fg = 0x7f040019;

        public static int ic_fg_classic = 0x7f04001a;

        public static int ic_fg_winter = 0x7f04001b;

        public static int ld_app_icon = 0x7f04001c;

        public static int ld_app_icon_ny = 0x7f04001d;

        public static int ld_app_icon_ny_512 = 0x7f04001e;

        public static int ld_app_icon_v2 = 0x7f04001f;

        public static int ld_brand_logo = 0x7f040020;

        public static int ld_brand_mark = 0x7f040021;

        public static int ld_btn_gold = 0x7f040022;

        public static int ld_frame_corner = 0x7f040023;

        public static int ld_hud_bar = 0x7f040024;

        public static int ld_login_bg = 0x7f040025;

        public static int ld_login_bg_v2 = 0x7f040026;

        public static int ld_login_bg_winter = 0x7f040027;

        public static int ld_logo = 0x7f040028;

        public static int ld_panel_frame = 0x7f040029;

        public static int ld_site_logo = 0x7f04002a;

        public static int ld_tex_bar = 0x7f04002b;

        public static int ld_tex_hud = 0x7f04002c;

        public static int ld_title_plate = 0x7f04002d;

        public static int rm_bag = 0x7f04003b;

        public static int rm_friends = 0x7f04003c;

        public static int rm_library = 0x7f04003d;

        public static int rm_luck_roulette = 0x7f04003e;

        public static int rm_mail = 0x7f04003f;

        public static int rm_mount = 0x7f040040;

        public static int rm_mount1 = 0x7f040041;

        public static int rm_mount2 = 0x7f040042;

        public static int rm_navigator = 0x7f040043;

        public static int rm_proff = 0x7f040044;

        public static int rm_quest = 0x7f040045;

        public static int rm_urchi = 0x7f040046;

        public static int tm_achieve = 0x7f040047;

        public static int tm_arena = 0x7f040048;

        public static int tm_arrow = 0x7f040049;

        public static int tm_arrow_back = 0x7f04004a;

        public static int tm_auction = 0x7f04004b;

        public static int tm_backpack = 0x7f04004c;

        public static int tm_bank = 0x7f04004d;

        public static int tm_battlefield = 0x7f04004e;

        public static int tm_battlefield2 = 0x7f04004f;

        public static int tm_character = 0x7f040050;

        public static int tm_clan = 0x7f040051;

        public static int tm_contacts = 0x7f040052;

        public static int tm_duel = 0x7f040053;

        public static int tm_fights = 0x7f040054;

        public static int tm_form = 0x7f040055;

        public static int tm_hunt = 0x7f040056;

        public static int tm_infoportal = 0x7f040057;

        public static int tm_inst = 0x7f040058;

        public static int tm_item_back = 0x7f040059;

        public static int tm_item_back_small = 0x7f04005a;

        public static int tm_item_front = 0x7f04005b;

        public static int tm_item_front_small = 0x7f04005c;

        public static int tm_library = 0x7f04005d;

        public static int tm_light_big = 0x7f04005e;

        public static int tm_light_small = 0x7f04005f;

        public static int tm_location = 0x7f040060;

        public static int tm_map = 0x7f040061;

        public static int tm_p_event = 0x7f040062;

        public static int tm_podarok = 0x7f040063;

        public static int tm_podzem = 0x7f040064;

        public static int tm_rating = 0x7f040065;

        public static int tm_refferals = 0x7f040066;

        public static int tm_search_group = 0x7f040067;

        public static int tm_tg = 0x7f040068;

        public static int tm_vk = 0x7f040069;

        public static int tm_vk_chat = 0x7f04006a;

        public static int tm_world = 0x7f04006b;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class raw {
        private raw() {}

        public static int pm = 0x7f090000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_LD = 0x7f0b000a;
    }
}
