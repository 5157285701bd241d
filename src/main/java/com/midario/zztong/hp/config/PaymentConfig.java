package com.midario.zztong.hp.config;

/**
 * The servers the app can run against, and the switches that go with each.
 */
public enum PaymentConfig {
	/** The test server on this machine. */
	TEST("1.0", "localhost", 18080, "0001", "1.0", true, false, true, true, "0000000000000000", false, false);

	public String code;
	public String host;
	public int port;
	public String channel;
	public String version;
	public boolean debug;
	public boolean showSettings;
	public boolean useRealCsn;
	public boolean useSwiperCsn;
	public String defaultCsn;
	public boolean useSuperTrans;
	public boolean signedMode;

	public static PaymentConfig environment = TEST;
	/** The CSN used in place of the reader's when useRealCsn is off. */
	public static String configuredCsn = environment.defaultCsn;

	PaymentConfig(String code, String host, int port, String channel, String version, boolean debug,
			boolean showSettings, boolean useRealCsn, boolean useSwiperCsn, String defaultCsn,
			boolean useSuperTrans, boolean signedMode) {
		this.code = code;
		this.host = host;
		this.port = port;
		this.channel = channel;
		this.version = version;
		this.debug = debug;
		this.showSettings = showSettings;
		this.useRealCsn = useRealCsn;
		this.useSwiperCsn = useSwiperCsn;
		this.defaultCsn = defaultCsn;
		this.useSuperTrans = useSuperTrans;
		this.signedMode = signedMode;
	}
}
