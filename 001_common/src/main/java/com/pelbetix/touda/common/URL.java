/*
 * Parses a provider address once, at construction, into host, port, path and raw query parameters,
 * and builds from them the path the provider is registered under.
 */
package com.pelbetix.touda.common;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * 服务提供方地址，如 http://10.1.2.3:8080/file/J_FILE_003_0001?env=1&appVersion=0.1.0
 */
public class URL {

	private final String url;

	private final String ip;

	private final int port;

	private final String path;

	private final Map<String, String> parameters = new HashMap<String, String>();

	/**
	 * A missing port stays -1. A query pair with no "=" or an empty name is dropped. A repeated
	 * name keeps its last value, still percent-encoded.
	 */
	public URL(String url) {
		this.url = url;
		URI uri = URI.create(url.trim());
		this.ip = uri.getHost();
		this.port = uri.getPort();
		this.path = uri.getPath() == null ? "" : uri.getPath();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				int index = pair.indexOf('=');
				if (index > 0) {
					parameters.put(pair.substring(0, index), pair.substring(index + 1));
				}
			}
		}
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	/**
	 * 注册到zk上的路径：资源路径/ip:port
	 */
	public String getRegistPath() {
		String base = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return base + "/" + ip + ":" + port;
	}

	@Override
	public String toString() {
		return url;
	}
}
