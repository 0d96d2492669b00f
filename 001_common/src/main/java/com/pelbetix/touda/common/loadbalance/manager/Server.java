package com.pelbetix.touda.common.loadbalance.manager;

import com.pelbetix.touda.common.URL;

/**
 * A provider in a load balancer's list; two servers are equal when their ip and port are.
 */
public class Server {

	private final URL url;

	private volatile boolean alive = true;

	public Server(URL url) {
		this.url = url;
	}

	public URL getUrl() {
		return url;
	}

	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Server)) {
			return false;
		}
		Server other = (Server) obj;
		return url.getPort() == other.url.getPort() && String.valueOf(url.getIp()).equals(String.valueOf(other.url.getIp()));
	}

	@Override
	public int hashCode() {
		return String.valueOf(url.getIp()).hashCode() * 31 + url.getPort();
	}

	@Override
	public String toString() {
		return url.getIp() + ":" + url.getPort();
	}
}
