package com.pelbetix.touda.common.loadbalance.rule;

import com.pelbetix.touda.common.loadbalance.manager.ILoadBalancer;
import com.pelbetix.touda.common.loadbalance.manager.Server;

/**
 * Interface that defines a "Rule" for a LoadBalancer. A Rule can be thought of
 * as a Strategy for loadbalacing. Well known loadbalancing strategies include
 * Round Robin, Response Time based etc.
 *
 */
public interface IRule {
    /*
     * choose one alive server from lb.allServers or
     * lb.upServers according to key
	 * 
	 * @return choosen Server object. NULL is returned if none
	 *  server is available 
     */
    public Server choose(String nodename);
    
    /**
     * PredicateBasedRule.choose reads its servers through this balancer, so it must be set before
     * choose is called.
     */
    public void setLoadBalancer(ILoadBalancer lb);
    
    public ILoadBalancer getLoadBalancer();    
}
