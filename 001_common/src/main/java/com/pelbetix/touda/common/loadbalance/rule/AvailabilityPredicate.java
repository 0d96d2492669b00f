package com.pelbetix.touda.common.loadbalance.rule;

import com.pelbetix.touda.common.loadbalance.manager.LoadBalancerStats;
import com.pelbetix.touda.common.loadbalance.manager.ServerStats;
import com.pelbetix.touda.common.util.ConfigUtils;
import com.pelbetix.touda.common.util.ValueUtil;

/**
 * A server predicate that filters out all servers which the circuit is tripped or
 * the number of active connections exceeding a configurable threshold.
 * <p>
 * If property lb.availabilityFilteringRule.activeConnectionsLimit is not set, the value used in this predicate is defaulted to Integer.MAX_VALUE.
 * </p>
 * 
 */
public class AvailabilityPredicate extends AbstractServerPredicate {
	
    private final boolean filterCircuitTripped;
    
    private final int activeConnectionsLimit;
  

    public AvailabilityPredicate(IRule rule) {
        super(rule);
        // Circuit-tripped filtering defaults to on, and the connection limit to Integer.MAX_VALUE,
        // which leaves the limit practically unreachable.
        filterCircuitTripped = ValueUtil.getBoolean(ConfigUtils.getProperty("lb.availabilityFilteringRule.filterCircuitTripped"), true);
        activeConnectionsLimit = ValueUtil.getInt(ConfigUtils.getProperty("lb.availabilityFilteringRule.activeConnectionsLimit"), Integer.MAX_VALUE);
        
    }


    @Override
    public boolean apply(PredicateKey input) {
        // Without stats for the service key, every server is accepted.
        LoadBalancerStats stats = getLBStats(input.getServiceKey());
        if (stats == null) {
            return true;
        }
        return !shouldSkipServer(stats.getSingleServerStat(input.getServer()));      
    }

    private boolean shouldSkipServer(ServerStats stats) {
        if ((filterCircuitTripped && stats.isCircuitBreakerTripped())
                || stats.getActiveRequestsCount() >= activeConnectionsLimit) {
            return true;
        }
        return false;
    }
}
