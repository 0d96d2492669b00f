/*
 * Gives this host's address: the first non-loopback IPv4 address found on an interface that is up,
 * in enumeration order.
 */
package com.pelbetix.touda.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 本机地址
 */
public class NetUtils {

	private NetUtils() {
	}

	/**
	 * 本机的非回环IPv4地址，没有时取InetAddress.getLocalHost()，再没有时取回环地址
	 */
	public static InetAddress getLocalAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (!ni.isUp()) {
					continue;
				}
				Enumeration<InetAddress> addresses = ni.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address;
					}
				}
			}
			// Reached when no interface has such an address. Any exception, including one from
			// getLocalHost, gives the loopback address instead.
			return InetAddress.getLocalHost();
		} catch (Exception e) {
			return InetAddress.getLoopbackAddress();
		}
	}

	public static String getLocalHost() {
		return getLocalAddress().getHostAddress();
	}
}
