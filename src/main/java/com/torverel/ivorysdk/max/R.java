package com.torverel.ivorysdk.max;

public final class R {
	private R() {}

	public static final class string {
		public static final int app_name = 0x7f130041;

		private string() {}
	}
	public static final class xml {
		public static final int network_security_config = 0x7f160008;

		private xml() {}
	}
}
