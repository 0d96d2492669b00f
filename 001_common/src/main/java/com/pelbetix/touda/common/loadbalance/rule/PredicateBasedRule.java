package com.pelbetix.touda.common.loadbalance.rule;

import com.google.common.base.Optional;
import com.pelbetix.touda.common.loadbalance.manager.ILoadBalancer;
import com.pelbetix.touda.common.loadbalance.manager.Server;

public abstract class PredicateBasedRule extends ClientConfigEnabledRoundRobinRule {

  
    /**
     * Method that provides an instance of {@link AbstractServerPredicate} to be used by this class.
     * 
     */
    public abstract AbstractServerPredicate getPredicate() ;
    
    /**
     * Chooses a server round robin among all servers of the service key that pass the predicate.
     */
    @Override
    public Server choose(String nodename) {
        ILoadBalancer lb = getLoadBalancer();
        // Filters all servers of the key, not only reachable ones; when none passes, null is
        // returned rather than an exception.
        Optional<Server> server = getPredicate().chooseRoundRobinAfterFiltering(lb.getAllServers(nodename), nodename);
        if (server.isPresent()) {
            return server.get();
        } else {
            return null;
        }       
    }
    

}
