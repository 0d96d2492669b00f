/*
 * Filters servers by a predicate over the service key and server, then can pick among those that
 * pass by round robin. Subclasses reach the balancer's stats through the rule given at
 * construction.
 */
package com.pelbetix.touda.common.loadbalance.rule;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.pelbetix.touda.common.loadbalance.manager.LoadBalancerStats;
import com.pelbetix.touda.common.loadbalance.manager.Server;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A server filter built with the rule whose balancer's stats it reads.
 */
public abstract class AbstractServerPredicate implements Predicate<PredicateKey> {

	protected IRule rule;

	/**
	 * One counter serves every service key this predicate filters.
	 */
	private final AtomicInteger nextIndex = new AtomicInteger();

	public AbstractServerPredicate() {
	}

	public AbstractServerPredicate(IRule rule) {
		this.rule = rule;
	}

	/**
	 * Null when no rule or balancer is set, or when the key has no stats, so callers must handle
	 * null.
	 */
	protected LoadBalancerStats getLBStats(String serviceKey) {
		if (rule == null || rule.getLoadBalancer() == null) {
			return null;
		}
		return rule.getLoadBalancer().getLoadBalancerStats(serviceKey);
	}

	public static AbstractServerPredicate alwaysTrue() {
		return new AbstractServerPredicate() {
			@Override
			public boolean apply(PredicateKey input) {
				return true;
			}
		};
	}

	/**
	 * The servers that pass this predicate.
	 */
	public List<Server> getEligibleServers(List<Server> servers, String serviceKey) {
		List<Server> results = Lists.newArrayList();
		for (Server server : servers) {
			if (apply(new PredicateKey(serviceKey, server))) {
				results.add(server);
			}
		}
		return results;
	}

	/**
	 * Round robin over the eligible servers; absent when none is eligible.
	 */
	public Optional<Server> chooseRoundRobinAfterFiltering(List<Server> servers, String serviceKey) {
		List<Server> eligible = getEligibleServers(servers, serviceKey);
		if (eligible.isEmpty()) {
			return Optional.absent();
		}
		// The mask keeps the index non-negative after wrap-around; the eligible list is rebuilt on
		// each call, so the same counter value can land on a different server.
		return Optional.of(eligible.get((nextIndex.getAndIncrement() & Integer.MAX_VALUE) % eligible.size()));
	}
}
