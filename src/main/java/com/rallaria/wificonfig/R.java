package com.rallaria.wificonfig;

public final class R {
	public static final class id {
		public static final int action_text = 0x7f080016;
		public static final int bottom = 0x7f08005a;
		public static final int image = 0x7f080235;
		public static final int info = 0x7f08026d;
		public static final int left = 0x7f080296;
		public static final int list_item = 0x7f0802c3;
		public static final int none = 0x7f08033b;
		public static final int right = 0x7f08040a;
		public static final int scrollView = 0x7f080467;
		public static final int text = 0x7f080508;
		public static final int text2 = 0x7f08050a;
		public static final int time = 0x7f08052d;
		public static final int title = 0x7f08054a;
		public static final int top = 0x7f080552;
		public static final int up = 0x7f080590;
	}
	
	public static final class string {
		public static final int app_name = 0x7f0d00d6;
	}
}
