package nl.callario.login;

/** Pakketeigen resource-identifiers. */
public final class R {
	private R() {}
	public static final class drawable {
		private drawable() {}
		public static int logo_mark = 2131230904;
		public static int avatar_bg = 2131230839;
		public static int hint_bg = 2131230878;
		public static int ic_chevron = 2131230886;
		public static int ic_close = 2131230889;
		public static int ic_help = 2131230890;
		public static int ic_image = 2131230891;
		public static int ic_info = 2131230892;
		public static int ic_qr = 2131230901;
		public static int logo_tblid = 2131230905;
		public static int scan_frame = 2131230978;
	}
	public static final class string {
		private string() {}
		public static int accounts_empty = 2131755035;
		public static int accounts_empty_title = 2131755036;
		public static int accounts_title = 2131755037;
		public static int app_name = 2131755039;
		public static int busy = 2131755047;
		public static int camera_denied = 2131755055;
		public static int camera_error = 2131755056;
		public static int choose_account = 2131755060;
		public static int close = 2131755062;
		public static int enroll_ok = 2131755083;
		public static int enroll_question = 2131755084;
		public static int enroll_title = 2131755085;
		public static int enroll_yes = 2131755086;
		public static int error_title = 2131755089;
		public static int from_image = 2131755100;
		public static int help = 2131755104;
		public static int intro = 2131755107;
		public static int key_error = 2131755109;
		public static int key_invalid = 2131755110;
		public static int key_invalid_title = 2131755111;
		public static int login_denied = 2131755112;
		public static int login_no = 2131755113;
		public static int login_ok = 2131755114;
		public static int login_question = 2131755115;
		public static int login_yes = 2131755116;
		public static int no_account = 2131755217;
		public static int no_biometrics = 2131755218;
		public static int no_qr_in_image = 2131755219;
		public static int not_tblid = 2131755220;
		public static int please_focus_on_qr_code = 2131755226;
		public static int remove_question = 2131755227;
		public static int remove_title = 2131755228;
		public static int remove_yes = 2131755229;
		public static int scanqr = 2131755230;
		public static int unlinked = 2131755238;
		public static int unlinked_title = 2131755239;
	}
	public static final class color {
		private color() {}
		public static int colorPrimary = 2131099700;
		public static int colorOnPrimary = 2131099696;
		public static int colorPrimaryContainer = 2131099701;
		public static int colorOnPrimaryContainer = 2131099697;
		public static int colorSurfaceContainer = 2131099705;
		public static int colorSurfaceContainerHigh = 2131099706;
		public static int colorSurfaceContainerHighest = 2131099707;
		public static int colorOutlineVariant = 2131099699;
		public static int colorOnSecondaryContainer = 2131099698;
		public static int colorSecondary = 2131099702;
		public static int colorSecondaryContainer = 2131099703;
		public static int colorSurface = 2131099704;
		public static int ic_launcher_background = 2131099767;
		public static int scanScrim = 2131100434;
	}
	public static final class id {
		private id() {}
		public static int accounts = 2131296304;
		public static int accounts_card = 2131296305;
		public static int avatar = 2131296341;
		public static int close = 2131296366;
		public static int empty = 2131296416;
		public static int from_image = 2131296447;
		public static int help = 2131296457;
		public static int preview = 2131296596;
		public static int scan = 2131296614;
		public static int status = 2131296662;
		public static int status_card = 2131296663;
		public static int subtitle = 2131296668;
		public static int title = 2131296700;
	}
	public static final class layout {
		private layout() {}
		public static int item_account = 2131492913;
		public static int activity_main = 2131492892;
		public static int activity_scan = 2131492893;
	}
	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 2131623936;
		public static int ic_launcher_foreground = 2131623937;
		public static int ic_launcher_round = 2131623938;
	}
	public static final class style {
		private style() {}
		public static int TblidAvatar = 2131820949;
		public static int AppTheme = 2131820555;
		public static int AppTheme_Scan = 2131820556;
	}
	public static final class bool {
		private bool() {}
		public static int lightBars = 2131034114;
	}
}
