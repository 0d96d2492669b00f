package com.pelbetix.touda.common.loadbalance.rule;

import com.pelbetix.touda.common.loadbalance.manager.LoadBalancerStats;
import com.pelbetix.touda.common.loadbalance.manager.Server;
import com.pelbetix.touda.common.loadbalance.manager.ServerStats;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Chooses at random, weighted so that a server with a lower average response time is chosen more
 * often; round robin until any server of the key has timings.
 */
public class WeightedResponseTimeRule extends ClientConfigEnabledRoundRobinRule {

	@Override
	public Server choose(String nodename) {
		List<Server> servers = getLoadBalancer().getReachableServers(nodename);
		LoadBalancerStats stats = getLoadBalancer().getLoadBalancerStats(nodename);
		if (servers.isEmpty() || stats == null) {
			return super.choose(nodename);
		}
		double[] averages = new double[servers.size()];
		double totalAverage = 0;
		boolean timed = false;
		for (int i = 0; i < servers.size(); i++) {
			ServerStats serverStats = stats.getSingleServerStat(servers.get(i));
			averages[i] = serverStats.getResponseTimeAvg();
			totalAverage += averages[i];
			timed |= serverStats.getResponseCount() > 0;
		}
		if (!timed) {
			return super.choose(nodename);
		}
		// Each server weighs the sum of the others' averages (plus one, so none weighs nothing).
		double totalWeight = 0;
		for (double average : averages) {
			totalWeight += totalAverage - average + 1;
		}
		double point = ThreadLocalRandom.current().nextDouble(totalWeight);
		for (int i = 0; i < servers.size(); i++) {
			point -= totalAverage - averages[i] + 1;
			if (point < 0) {
				return servers.get(i);
			}
		}
		return servers.get(servers.size() - 1);
	}
}
