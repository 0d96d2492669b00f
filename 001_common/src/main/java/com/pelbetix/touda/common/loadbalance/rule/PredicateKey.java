package com.pelbetix.touda.common.loadbalance.rule;

import com.pelbetix.touda.common.loadbalance.manager.Server;

/**
 * The context information for a predicate to evaluate - a service key and a server.
 */
public class PredicateKey {
    private String serviceKey;
    private Server server;

    /**
     * Neither the service key nor the server is checked for null here.
     */
    public PredicateKey(String serviceKey, Server server) {
		this.serviceKey = serviceKey;
        this.server = server;
    }

    public final String getServiceKey() {
        return serviceKey;
    }

    public final Server getServer() {
        return server;
    }

}
