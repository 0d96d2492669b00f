package com.pelbetix.touda.common.loadbalance.manager;

import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

/**
 * Server statistics of one service key.
 */
public class LoadBalancerStats {

	private final ConcurrentMap<Server, ServerStats> serverStatsMap = Maps.newConcurrentMap();

	public ServerStats getSingleServerStat(Server server) {
		ServerStats stats = serverStatsMap.get(server);
		if (stats == null) {
			serverStatsMap.putIfAbsent(server, new ServerStats());
			stats = serverStatsMap.get(server);
		}
		return stats;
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
