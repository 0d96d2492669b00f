/*
 * Builds a fixed "env|appid|ip:port|" header once per instance from configuration and the
 * CF_INSTANCE_IP and CF_INSTANCE_PORT environment variables. The same array is returned for every
 * event.
 */
package com.pelbetix.touda.common.log;

import com.google.common.base.Strings;
import com.pelbetix.touda.common.util.ConfigUtils;

/**
 * Header strategy that returns the fixed header "env|appid|ip:port|" for every record.
 */
public class PaasHeader implements IHeaderStrategy {

	/**
	 * When both variables are unset, uid is just ":".
	 */
	private static final String uid = getCFIp() + ":" + getCFPort();
	private static final String appid = ConfigUtils.getProperty("touda.app.id");
	private static final String env = ConfigUtils.getProperty("touda.app.env");
	/**
	 * getBytes uses the platform default charset, and a missing property appears as the text
	 * "null".
	 */
	private byte[] header = (env + "|" + appid + "|" + uid + "|").getBytes();

	@Override
	public byte[] createHeader(Object e) {
		return header;
	}

	public static String getCFIp() {
		String ip = System.getenv("CF_INSTANCE_IP");
		if (Strings.isNullOrEmpty(ip)) {
			ip = "";
		} else {
			ip = ip.trim();
		}
		return ip;
	}

	public static String getCFPort() {
		String port = System.getenv("CF_INSTANCE_PORT");
		if (Strings.isNullOrEmpty(port)) {
			port = "";
		} else {
			port = port.trim();
		}
		return port;
	}

}
