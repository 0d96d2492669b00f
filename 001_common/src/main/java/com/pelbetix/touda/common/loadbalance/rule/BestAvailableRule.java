package com.pelbetix.touda.common.loadbalance.rule;

import com.pelbetix.touda.common.loadbalance.manager.LoadBalancerStats;
import com.pelbetix.touda.common.loadbalance.manager.Server;
import com.pelbetix.touda.common.loadbalance.manager.ServerStats;

/**
 * Chooses the server with the fewest active requests among those whose circuit is not tripped;
 * round robin when the key has no stats or every circuit is tripped.
 */
public class BestAvailableRule extends ClientConfigEnabledRoundRobinRule {

	@Override
	public Server choose(String nodename) {
		LoadBalancerStats stats = getLoadBalancer().getLoadBalancerStats(nodename);
		if (stats == null) {
			return super.choose(nodename);
		}
		Server chosen = null;
		int minimalConcurrentConnections = Integer.MAX_VALUE;
		for (Server server : getLoadBalancer().getAllServers(nodename)) {
			ServerStats serverStats = stats.getSingleServerStat(server);
			if (!serverStats.isCircuitBreakerTripped()
					&& serverStats.getActiveRequestsCount() < minimalConcurrentConnections) {
				minimalConcurrentConnections = serverStats.getActiveRequestsCount();
				chosen = server;
			}
		}
		return chosen == null ? super.choose(nodename) : chosen;
	}
}
