/*
 * Pings the given servers through one IPing and returns liveness flags for them.
 */
package com.pelbetix.touda.common.loadbalance;

import com.pelbetix.touda.common.loadbalance.manager.Server;

public interface IPingStrategy {

    boolean[] pingServers(IPing ping, Server[] servers);
}
