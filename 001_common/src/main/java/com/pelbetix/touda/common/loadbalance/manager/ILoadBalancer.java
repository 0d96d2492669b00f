package com.pelbetix.touda.common.loadbalance.manager;

import com.pelbetix.touda.common.loadbalance.LoadBalance;

import java.util.List;

//负载均衡
public interface ILoadBalancer extends LoadBalance {

    /**
     * Choose a alive server dedicated to service key naming
     *
     * @param nodename
     * @return
     */
    Server chooseServer(String nodename);

    /**
     * Add new servers to the load balancing pool
     *
     * @param nodename
     * @param newServers
     */
    void addServers(String nodename, List<Server> newServers);
	/**
	 * Obtain LoadBalancer related stats
	 * 
	 * @return
	 */
	LoadBalancerStats getLoadBalancerStats(String nodename);
	
	/**
	 * Marks the server in question as down, so it is no longer considered as alive.
	 */
	void markServerDown(Server server);

	/**
	 * @return Only the servers that are up and reachable.
	 */
	List<Server> getReachableServers(String nodename);

	/**
	 * @return A list with all the servers cached in this Load balancer.
	 */
	List<Server> getAllServers(String nodename);
}
