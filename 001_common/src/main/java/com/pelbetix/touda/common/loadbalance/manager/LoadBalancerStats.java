/*
 * Holds one ServerStats per server of a service key, created on first use, and forwards timings,
 * active-request counts and connection failures to it. Server equality is by ip and port, so two
 * Server objects with the same address share one entry.
 */
package com.pelbetix.touda.common.loadbalance.manager;

import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

/**
 * Server statistics of one service key.
 */
public class LoadBalancerStats {

	private final ConcurrentMap<Server, ServerStats> serverStatsMap = Maps.newConcurrentMap();

	public ServerStats getSingleServerStat(Server server) {
		return serverStatsMap.computeIfAbsent(server, key -> new ServerStats());
	}

	public void noteResponseTime(Server server, long responseTime) {
		getSingleServerStat(server).noteResponseTime(responseTime);
	}

	public void incrementActiveRequestsCount(Server server) {
		getSingleServerStat(server).incrementActiveRequestsCount();
	}

	public void decrementActiveRequestsCount(Server server) {
		getSingleServerStat(server).decrementActiveRequestsCount();
	}

	public void incrementSuccessiveConnectionFailureCount(Server server) {
		getSingleServerStat(server).incrementSuccessiveConnectionFailureCount();
	}
}
