/*
 * Built through withPredicate and addFallbackPredicate. apply tests only the main predicate, while
 * getEligibleServers tries the fallbacks in the order added until one gives a non-empty list. The
 * inherited round robin goes through getEligibleServers and so uses the fallbacks too.
 */
package com.pelbetix.touda.common.loadbalance.rule;

import com.google.common.collect.Lists;
import com.pelbetix.touda.common.loadbalance.manager.Server;

import java.util.List;

/**
 * The servers that pass its main predicate, else those that pass the first fallback that lets any
 * through.
 */
public class CompositePredicate extends AbstractServerPredicate {

	private AbstractServerPredicate delegate;

	private List<AbstractServerPredicate> fallbacks = Lists.newArrayList();

	public static class Builder {

		private final CompositePredicate toBuild = new CompositePredicate();

		Builder(AbstractServerPredicate primaryPredicate) {
			toBuild.delegate = primaryPredicate;
		}

		public Builder addFallbackPredicate(AbstractServerPredicate fallback) {
			toBuild.fallbacks.add(fallback);
			return this;
		}

		/**
		 * build returns the same instance, so adding a fallback after build still changes it.
		 */
		public CompositePredicate build() {
			return toBuild;
		}
	}

	public static Builder withPredicate(AbstractServerPredicate primaryPredicate) {
		return new Builder(primaryPredicate);
	}

	@Override
	public boolean apply(PredicateKey input) {
		return delegate.apply(input);
	}

	@Override
	public List<Server> getEligibleServers(List<Server> servers, String serviceKey) {
		List<Server> result = super.getEligibleServers(servers, serviceKey);
		// With no fallbacks, or when every fallback is empty, the empty result of the main
		// predicate is returned.
		for (int i = 0; result.isEmpty() && i < fallbacks.size(); i++) {
			result = fallbacks.get(i).getEligibleServers(servers, serviceKey);
		}
		return result;
	}
}
