package androidx.browser;

public final class R {
	private R() {}

	public static final class layout {

		private layout() {}

		public static final int browser_actions_context_menu_page = 0x7f0b0025;
		public static final int browser_actions_context_menu_row = 0x7f0b0026;
	}
}
