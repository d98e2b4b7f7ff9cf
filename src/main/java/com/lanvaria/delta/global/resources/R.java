package com.lanvaria.delta.global.resources;

public final class R {

    public static final class id {
        public static final int LAYOUT_THUMBNAIL_DETAIL_DIALOG = 2131558775;

        public static final int ID_TV_TITLE = 2131558774;

        public static final int ID_BT_NEXT_ACTION = 2131558773;

        public static final int ID_IV_THUMBNAIL = 2131558776;

        public static final int ID_RL_WRITEARTICLE = 2131558777;

        public static final int ID_RL_TITLE = 2131558778;

        public static final int ID_SV_SCROLLVIEW = 2131558779;

        public static final int ID_RL_CONTENT = 2131558780;

        public static final int ID_ET_CONTENT = 2131558781;

        public static final int ID_IV_THUMB_MASK = 2131558782;

        public static final int ID_CB_PERMISSION = 2131558783;

        public static final int ID_VIEW_CUSTOM_TOAST = 2131558829;

        public static final int ID_IV_ICON = 2131558830;

        public static final int ID_TV_NOTI = 2131558831;

        public static final int base_post_story_activity_btn_post = 2131558519;

        public static final int base_post_story_activity_iv_thumbnail = 2131558520;

        public static final int base_post_story_activity_tv_title = 2131558518;

        public static final int finish = 2131558510;

        public static final int rootWebView = 2131558509;

        public static final int title = 2131558468;

        public static final int titleText = 2131558512;

        public static final int webView = 2131558511;
    }

    public static final class drawable {
        public static final int abc_ic_clear_mtrl_alpha = 2130837526;

        public static final int app_icon = 2130837590;

        public static final int background = 2130837594;

        public static final int game_alert = 2130837625;

        public static final int game_bg = 2130837626;

        public static final int game_button = 2130837627;

        public static final int game_input = 2130837628;

        public static final int game_input_bg = 2130837629;

        public static final int game_input_temp = 2130837630;

        public static final int game_lock2_all = 2130837631;

        public static final int game_lock2_friends = 2130837632;

        public static final int game_lock_all = 2130837633;

        public static final int game_lock_friends = 2130837634;

        public static final int game_photo = 2130837635;

        public static final int game_top_bar_land = 2130837636;

        public static final int game_top_bar_port = 2130837637;

        public static final int game_top_button = 2130837638;

        public static final int ic_launcher = 2130837816;

        public static final int menu_balloon_none = 2130837825;

        public static final int selector_permission = 2130837857;

    }

    public static final class layout {
        public static final int activity_web_view = 2130968604;

        public static final int base_post_story_activity = 2130968606;

        public static final int layout_header_subpage_with_button = 2130968678;

        public static final int layout_thumbnail_detail = 2130968679;

        public static final int layout_write_article = 2130968680;

        public static final int view_custom_toast = 2130968711;

    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131623944;
    }

    public static final class color {
        public static final int white = 2131492989;

        public static final int black = 2131492875;

        public static final int transparent = 2131492987;

    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296279;

        public static final int activity_vertical_margin = 2131296337;

    }

    public static final class string {
        public static final int app_name = 2131230919;

        public static final int story_dont_have_permission = 2131230897;

        public static final int story_failed_to_upload = 2131230898;

        public static final int story_title = 2131230902;

        public static final int story_tap_to_write_a_post = 2131230901;

        public static final int story_permission_public = 2131230900;

        public static final int story_permission_friends = 2131230899;

        public static final int story_upload = 2131230903;

        public static final int story_uploading = 2131230904;

        public static final int story_thumbnail = 2131230905;

        public static final int core_com_kakao_sdk_loading = 2131230929;
    }

    public static final class style {

        public static final int Transparent = 2131362096;

        public static final int edit_content = 2131362178;

        public static final int story_dialog = 2131362184;

        public static final int story_title = 2131362185;

    }

}
