package com.pelbetix.touda.common.loadbalance.manager;

import com.pelbetix.touda.common.loadbalance.IPing;

/**
 * Base of the pings a load balancer uses.
 */
public abstract class AbstractLoadBalancerPing implements IPing {
}
