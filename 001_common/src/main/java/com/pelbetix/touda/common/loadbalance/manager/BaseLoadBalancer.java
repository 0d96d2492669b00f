/*
 * Keeps an immutable server list and a stats object per service key, and hands every choice to the
 * rule it registers itself with at construction. The rule reads the lists back through
 * getAllServers and getReachableServers. addServers replaces a key's list but keeps its stats.
 * markServerDown clears the alive flag in every key's list, and the reachable list is rebuilt from
 * those flags on each call.
 */
package com.pelbetix.touda.common.loadbalance.manager;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelbetix.touda.common.URL;
import com.pelbetix.touda.common.loadbalance.rule.IRule;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * A load balancer that keeps a server list per service key and chooses through its rule.
 */
public class BaseLoadBalancer extends AbstractLoadBalancer {

	private final String name;

	private final IRule rule;

	private final ConcurrentMap<String, List<Server>> serverMap = Maps.newConcurrentMap();

	private final ConcurrentMap<String, LoadBalancerStats> statsMap = Maps.newConcurrentMap();

	public BaseLoadBalancer(String name, IRule rule) {
		this.name = name;
		this.rule = rule;
		// The rules shown read their servers through this reference, so it must be set before any
		// choose call.
		rule.setLoadBalancer(this);
	}

	public String getName() {
		return name;
	}

	@Override
	public Server chooseServer(String nodename) {
		return rule.choose(nodename);
	}

	@Override
	public URL select(String nodename) {
		Server server = chooseServer(nodename);
		return server == null ? null : server.getUrl();
	}

	/**
	 * Replaces the server list of the key.
	 */
	@Override
	public void addServers(String nodename, List<Server> newServers) {
		// The copy means later changes to the caller's list do not change what the rule sees.
		serverMap.put(nodename, Collections.unmodifiableList(Lists.newArrayList(newServers)));
		statsMap.putIfAbsent(nodename, new LoadBalancerStats());
	}

	@Override
	public LoadBalancerStats getLoadBalancerStats(String nodename) {
		return statsMap.get(nodename);
	}

	@Override
	public Map<String, LoadBalancerStats> getLoadBalancerStatses() {
		return statsMap;
	}

	@Override
	public void markServerDown(Server server) {
		for (List<Server> servers : serverMap.values()) {
			for (Server s : servers) {
				// Servers match on ip and port, so every entry with that address goes down, in all
				// keys.
				if (s.equals(server)) {
					s.setAlive(false);
				}
			}
		}
	}

	@Override
	public List<Server> getReachableServers(String nodename) {
		List<Server> result = Lists.newArrayList();
		for (Server server : getAllServers(nodename)) {
			if (server.isAlive()) {
				result.add(server);
			}
		}
		return result;
	}

	@Override
	public List<Server> getAllServers(String nodename) {
		List<Server> servers = serverMap.get(nodename);
		// An unknown key gives an empty list, so rules see no servers rather than null.
		return servers == null ? Collections.<Server>emptyList() : servers;
	}
}
