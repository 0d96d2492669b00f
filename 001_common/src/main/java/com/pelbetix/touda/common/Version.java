/*
 * Wraps a version string; the private constructor leaves the "1.0.0" default as the only instance.
 */
package com.pelbetix.touda.common;

/**
 * 服务接口版本号
 */
public class Version {

	public static final Version DefaultVersion = new Version("1.0.0");

	private final String version;

	private Version(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return version;
	}
}
