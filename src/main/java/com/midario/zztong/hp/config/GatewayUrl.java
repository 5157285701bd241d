package com.midario.zztong.hp.config;

/**
 * The card-scheme gateway that takes the signed XML messages.
 */
public class GatewayUrl {
	public static String url = "http://" + PaymentConfig.environment.host + ":" + PaymentConfig.environment.port + "/gateway";
}
