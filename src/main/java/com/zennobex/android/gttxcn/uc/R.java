package com.zennobex.android.gttxcn.uc;

public final class R {
	public static final class anim {
		public static final int logo_fadein=0x7f040000;
		public static final int logo_fadeout=0x7f040001;
	}
	public static final class attr {
	}
	public static final class drawable {
		public static final int icon=0x7f020000;
		public static final int progressbar=0x7f020001;
		public static final int progressbar_bkgnd=0x7f020002;
		public static final int progressbar_prog=0x7f020003;
	}
	public static final class id {
		public static final int img_bkgnd=0x7f060001;
		public static final int img_fire=0x7f060000;
		public static final int img_logo=0x7f060002;
		public static final int img_progress_left=0x7f060005;
		public static final int img_progress_right=0x7f060006;
		public static final int lay_update=0x7f060003;
		public static final int pro_update=0x7f060007;
		public static final int txt_update=0x7f060004;
	}
	public static final class layout {
		public static final int game_update=0x7f030000;
	}
	public static final class string {
		public static final int app_channel=0x7f050002;
		public static final int app_front_host=0x7f050003;
		public static final int app_front_port=0x7f050004;
		public static final int app_name=0x7f050000;
		public static final int app_new_release=0x7f050005;
		public static final int app_version=0x7f050001;
		public static final int update_download_file=0x7f05000e;
		public static final int update_file_assert1=0x7f05000f;
		public static final int update_file_assert2=0x7f050010;
		public static final int update_file_assert3=0x7f050011;
		public static final int update_file_assert4=0x7f050012;
		public static final int update_file_data=0x7f050013;
		public static final int update_network=0x7f050009;
		public static final int update_no_compatible=0x7f05000b;
		public static final int update_no_error=0x7f05000a;
		public static final int update_parse_local_data=0x7f05000c;
		public static final int update_parse_remote_data=0x7f05000d;
		public static final int user_recall_morning=0x7f050006;
		public static final int user_recall_night=0x7f050008;
		public static final int user_recall_noon=0x7f050007;
	}
}
