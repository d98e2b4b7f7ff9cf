package com.priterex.androidnativeplugin;

public final class R {
	public static final class xml {
		public static final int nativeplugins_file_paths = 0x7f060000;
	}
	public static final class style {
		public static final int AppBaseTheme = 0x7f0b000b;
		public static final int AppTheme = 0x7f0b008e;
		public static final int FloatingActivityTheme = 0x7f0b00be;
	}
	public static final class string {
		public static final int Loading = 0x7f0800ca;
		public static final int app_name = 0x7f0800cb;
		public static final int com_crashlytics_android_build_id = 0x7f0800cc;
		public static final int gameservices_app_misconfigured = 0x7f0800d9;
		public static final int gameservices_license_failed = 0x7f0800da;
		public static final int gameservices_sign_in_failed = 0x7f0800db;

		public static final int np_toolbar_back = 0x7f0800e8;
		public static final int np_toolbar_done = 0x7f0800e9;
		public static final int np_toolbar_forward = 0x7f0800ea;
		public static final int np_toolbar_reload = 0x7f0800eb;
	}
	public static final class raw {
		public static final int nativeplugins = 0x7f070001;
		public static final int notificationsmallicon = 0x7f070003;
	}
    public static final class layout {

        public static final int np_camera_picture_layout = 0x7f040075;
        public static final int np_progressbar_layout = 0x7f040076;
        public static final int np_webview_layout = 0x7f040077;
    }
    public static final class id {
        public static final int np_camera_capture_button = 0x7f0e0192;
        public static final int np_camera_picture_root_layout = 0x7f0e0190;
        public static final int np_camera_preview = 0x7f0e0191;
        public static final int np_progressbar_spinner = 0x7f0e0195;
        public static final int np_toolbar_top_spacer = 0x7f0e0194;
        public static final int np_progressbar_bottom_spacer = 0x7f0e0196;
        public static final int np_progressbar_root = 0x7f0e0193;
        public static final int np_topbar_layout = 0x7f0e0198;
        public static final int np_webview_root_layout = 0x7f0e0197;
        public static final int np_toolbar_back = 0x7f0e0199;
        public static final int np_toolbar_forward = 0x7f0e019a;
        public static final int np_toolbar_reload = 0x7f0e019b;
        public static final int np_toolbar_close = 0x7f0e019c;
        public static final int np_webview = 0x7f0e019e;
        public static final int np_webview_closebutton = 0x7f0e019f;
        public static final int np_webview_frameLayout = 0x7f0e019d;
    }

    public static final class drawable {

        public static final int ic_launcher = 0x7f020144;

        public static final int np_webview_back_button_normal = 0x7f02015a;
        public static final int np_webview_close_button_normal = 0x7f02015b;
        public static final int np_webview_forward_button_normal = 0x7f02015c;
        public static final int np_webview_reload_button_normal = 0x7f02015d;

        public static final int app_icon_custom_coloured = 0x7f02004e;
        public static final int app_icon_custom_white = 0x7f02004f;
    }

    public static final class color {

        public static final int np_transparent = 0x7f0d006a;
        public static final int np_semi_transparent = 0x7f0d0068;
        public static final int np_topbar_color = 0x7f0d0069;
    }
}
