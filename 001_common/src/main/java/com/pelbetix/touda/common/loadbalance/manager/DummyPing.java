package com.pelbetix.touda.common.loadbalance.manager;

/**
 * Dummy ping that always reports every server as alive
 */
public class DummyPing extends AbstractLoadBalancerPing {
    
    @Override
    public boolean isAlive(Server server) {
        // Never inspects the server, so this ping never reports a server as dead.
        return true;
    }
}
