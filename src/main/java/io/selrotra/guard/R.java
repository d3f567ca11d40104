package io.selrotra.guard;

/** Resource references matching the generated {@code R} class of the app. */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {}

        public static int action_about = 2131755035;
        public static int action_back = 2131755036;
        public static int action_search = 2131755037;
        public static int action_settings = 2131755038;
        public static int app_name = 2131755040;
        public static int block_ads_in = 2131755042;
        public static int block_provider = 2131755043;
        public static int btn_cancel = 2131755055;
        public static int btn_done = 2131755056;
        public static int btn_save = 2131755057;
        public static int details_restart = 2131755069;
        public static int details_url_filter_hint = 2131755070;
        public static int dns_adguard = 2131755071;
        public static int dns_custom = 2131755072;
        public static int dns_custom_hint = 2131755073;
        public static int dns_custom_invalid = 2131755074;
        public static int dns_explanation = 2131755075;
        public static int dns_nextdns = 2131755076;
        public static int dns_nextdns_hint = 2131755077;
        public static int dns_nextdns_invalid = 2131755078;
        public static int dns_nextdns_summary = 2131755079;
        public static int dns_off = 2131755080;
        public static int event_address = 2131755083;
        public static int event_blocked = 2131755084;
        public static int event_blocked_plain = 2131755085;
        public static int event_link = 2131755086;
        public static int event_link_store = 2131755087;
        public static int event_shown = 2131755088;
        public static int event_web_ad = 2131755089;
        public static int mode_all = 2131755142;
        public static int mode_all_except_selected = 2131755143;
        public static int mode_all_except_selected_hint = 2131755144;
        public static int mode_all_hint = 2131755145;
        public static int mode_label = 2131755146;
        public static int mode_selected = 2131755147;
        public static int mode_selected_hint = 2131755148;
        public static int msg_app_launch_fail = 2131755149;
        public static int msg_show_system_apps = 2131755150;
        public static int msg_xposed_not_enabled = 2131755151;
        public static int option_enable_url_filter = 2131755226;
        public static int page_addresses_note = 2131755227;
        public static int page_block_ads = 2131755228;
        public static int page_blocking = 2131755229;
        public static int page_mode_all = 2131755230;
        public static int page_mode_all_hint = 2131755231;
        public static int page_mode_chosen = 2131755232;
        public static int page_mode_chosen_hint = 2131755233;
        public static int page_other_hosts = 2131755234;
        public static int page_protected_hint = 2131755235;
        public static int page_protected_title = 2131755236;
        public static int page_providers = 2131755237;
        public static int page_providers_empty = 2131755238;
        public static int page_recent = 2131755239;
        public static int page_recent_empty = 2131755240;
        public static int page_restart_hint = 2131755241;
        public static int provider_note_lookups = 2131755247;
        public static int provider_note_mediator = 2131755248;
        public static int provider_summary = 2131755249;
        public static int search_hint = 2131755250;
        public static int settings_dns = 2131755255;
        public static int settings_theme = 2131755256;
        public static int settings_theme_dark = 2131755257;
        public static int settings_theme_light = 2131755258;
        public static int settings_theme_system = 2131755259;
        public static int settings_url_exceptions = 2131755260;
        public static int url_exceptions_helper = 2131755264;
        public static int url_exceptions_hint = 2131755265;
        public static int url_exceptions_none = 2131755266;
    }

    public static final class plurals {
        private plurals() {}

        public static int ads_blocked = 2131689472;
        public static int page_totals = 2131689474;
        public static int url_exceptions_count = 2131689475;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034207;
        public static int md_background = 2131034993;
        public static int md_error = 2131034994;
        public static int md_error_container = 2131034995;
        public static int md_inverse_on_surface = 2131034996;
        public static int md_inverse_primary = 2131034997;
        public static int md_inverse_surface = 2131034998;
        public static int md_on_background = 2131034999;
        public static int md_on_error = 2131035000;
        public static int md_on_error_container = 2131035001;
        public static int md_on_primary = 2131035002;
        public static int md_on_primary_container = 2131035003;
        public static int md_on_secondary = 2131035004;
        public static int md_on_secondary_container = 2131035005;
        public static int md_on_surface = 2131035006;
        public static int md_on_surface_variant = 2131035007;
        public static int md_on_tertiary = 2131035008;
        public static int md_on_tertiary_container = 2131035009;
        public static int md_outline = 2131035010;
        public static int md_outline_variant = 2131035011;
        public static int md_primary = 2131035012;
        public static int md_primary_container = 2131035013;
        public static int md_secondary = 2131035014;
        public static int md_secondary_container = 2131035015;
        public static int md_surface = 2131035016;
        public static int md_surface_bright = 2131035017;
        public static int md_surface_container = 2131035018;
        public static int md_surface_container_high = 2131035019;
        public static int md_surface_container_highest = 2131035020;
        public static int md_surface_container_low = 2131035021;
        public static int md_surface_container_lowest = 2131035022;
        public static int md_surface_dim = 2131035023;
        public static int md_surface_variant = 2131035024;
        public static int md_tertiary = 2131035025;
        public static int md_tertiary_container = 2131035026;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_arrow_back = 2131165318;
        public static int ic_launcher_foreground = 2131165331;
        public static int ic_search = 2131165340;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
    }

    public static final class id {
        private id() {}

        public static int action_about = 2131230772;
        public static int action_restart = 2131230789;
        public static int action_search = 2131230790;
        public static int action_settings = 2131230791;
        public static int app_icon = 2131230806;
        public static int app_list = 2131230807;
        public static int app_name = 2131230808;
        public static int app_stats = 2131230809;
        public static int app_switch = 2131230810;
        public static int dns_adguard = 2131230894;
        public static int dns_custom = 2131230895;
        public static int dns_detail = 2131230896;
        public static int dns_detail_layout = 2131230897;
        public static int dns_nextdns = 2131230898;
        public static int dns_off = 2131230899;
        public static int dns_provider = 2131230900;
        public static int event_provider = 2131230925;
        public static int event_switch = 2131230926;
        public static int event_time = 2131230927;
        public static int event_what = 2131230928;
        public static int host_name = 2131230968;
        public static int host_switch = 2131230969;
        public static int inactive_banner = 2131230977;
        public static int mode_field = 2131231029;
        public static int mode_hint = 2131231030;
        public static int mode_menu = 2131231031;
        public static int page_block_switch = 2131231113;
        public static int page_events = 2131231114;
        public static int page_events_empty = 2131231115;
        public static int page_icon = 2131231116;
        public static int page_mode = 2131231117;
        public static int page_mode_all = 2131231118;
        public static int page_mode_chosen = 2131231119;
        public static int page_mode_hint = 2131231120;
        public static int page_other_hosts = 2131231121;
        public static int page_other_hosts_label = 2131231122;
        public static int page_package = 2131231123;
        public static int page_protected = 2131231124;
        public static int page_providers = 2131231125;
        public static int page_providers_empty = 2131231126;
        public static int page_restart_hint = 2131231127;
        public static int page_totals = 2131231128;
        public static int page_url_filter = 2131231129;
        public static int provider_hosts = 2131231148;
        public static int provider_name = 2131231149;
        public static int provider_note = 2131231150;
        public static int provider_row = 2131231151;
        public static int provider_summary = 2131231152;
        public static int provider_switch = 2131231153;
        public static int settings_dns = 2131231189;
        public static int settings_dns_summary = 2131231190;
        public static int settings_show_system_apps = 2131231191;
        public static int settings_theme = 2131231192;
        public static int settings_theme_dark = 2131231193;
        public static int settings_theme_light = 2131231194;
        public static int settings_theme_system = 2131231195;
        public static int settings_url_exceptions = 2131231196;
        public static int settings_url_exceptions_summary = 2131231197;
        public static int swipe_refresh = 2131231237;
        public static int toolbar = 2131231275;
        public static int url_exceptions = 2131231295;
    }

    public static final class bool {
        private bool() {}

        public static int light_system_bars = 2130968578;
    }

    public static final class layout {
        private layout() {}

        public static int activity_app_page = 2131427356;
        public static int activity_main = 2131427357;
        public static int dialog_dns = 2131427374;
        public static int dialog_settings = 2131427375;
        public static int dialog_url_exceptions = 2131427376;
        public static int item_app = 2131427379;
        public static int item_event = 2131427380;
        public static int item_host = 2131427381;
        public static int item_provider = 2131427382;
    }

    public static final class menu {
        private menu() {}

        public static int menu_app_page = 2131558400;
        public static int menu_main = 2131558401;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820555;
        public static int PageSection = 2131820884;
    }
}
