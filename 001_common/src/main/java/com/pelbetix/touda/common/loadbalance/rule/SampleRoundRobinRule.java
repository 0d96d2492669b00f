/*
 * Rotates through the servers currently alive for a key, with one counter per key. The balancer
 * must be set before choose is called.
 */
package com.pelbetix.touda.common.loadbalance.rule;

import com.google.common.collect.Maps;
import com.pelbetix.touda.common.loadbalance.manager.ILoadBalancer;
import com.pelbetix.touda.common.loadbalance.manager.Server;

import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Round robin over the reachable servers of the service key.
 */
public class SampleRoundRobinRule implements IRule {

	private ILoadBalancer lb;

	private final ConcurrentMap<String, AtomicInteger> counters = Maps.newConcurrentMap();

	@Override
	public Server choose(String nodename) {
		List<Server> servers = lb.getReachableServers(nodename);
		// Null when the key is unknown or none of its servers is alive.
		if (servers.isEmpty()) {
			return null;
		}
		AtomicInteger counter = counters.computeIfAbsent(nodename, key -> new AtomicInteger());
		// The alive list is rebuilt on every call, so a server going down shifts which server the
		// counter points at.
		return servers.get((counter.getAndIncrement() & Integer.MAX_VALUE) % servers.size());
	}

	@Override
	public void setLoadBalancer(ILoadBalancer lb) {
		this.lb = lb;
	}

	@Override
	public ILoadBalancer getLoadBalancer() {
		return lb;
	}
}
