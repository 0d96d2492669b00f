package com.pelbetix.touda.common.loadbalance.rule;

import com.pelbetix.touda.common.loadbalance.manager.ILoadBalancer;
import com.pelbetix.touda.common.loadbalance.manager.Server;

/**
 * Base of the rules that fall back to round robin on the same balancer.
 */
public class ClientConfigEnabledRoundRobinRule implements IRule {

	protected SampleRoundRobinRule roundRobinRule = new SampleRoundRobinRule();

	private ILoadBalancer lb;

	@Override
	public Server choose(String nodename) {
		return roundRobinRule.choose(nodename);
	}

	@Override
	public void setLoadBalancer(ILoadBalancer lb) {
		this.lb = lb;
		roundRobinRule.setLoadBalancer(lb);
	}

	@Override
	public ILoadBalancer getLoadBalancer() {
		return lb;
	}
}
