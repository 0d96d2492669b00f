package com.pelbetix.touda.common.loadbalance.rule;

import com.pelbetix.touda.common.loadbalance.manager.Server;

/**
 * A LoadBalance and {@link IRule} that will filter out servers based on the server status.
 * <p>
 * Especially servers whose circuit is tripped or whose number of active connections reaches the
 * property lb.availabilityFilteringRule.activeConnectionsLimit are skipped.
 * When no server passes the filter within a few round robin attempts, this rule falls back to
 * the predicate based choice of {@link PredicateBasedRule}.
 * 
 */
public class AvailabilityFilteringRule extends PredicateBasedRule {
    private AbstractServerPredicate predicate;

    {
        // Availability check with an always-true fallback; getPredicate hands this composite to
        // the inherited PredicateBasedRule.choose.
        predicate = CompositePredicate.withPredicate(new AvailabilityPredicate(this))
                .addFallbackPredicate(AbstractServerPredicate.alwaysTrue())
                .build();

    }

    public AvailabilityFilteringRule() {
        super();
    }

    @Override
    public Server choose(String nodename) {
        int count = 0;
        Server server = roundRobinRule.choose(nodename);
        // Post-increment lets count run 0 to 10, so the predicate is tried up to 11 times, with 12
        // round robin picks at most.
        while (count++ <= 10) {
            if (predicate.apply(new PredicateKey(nodename, server))) {
                return server;
            } else {
                server = roundRobinRule.choose(nodename);
            }
        }
        // Once every attempt is rejected, filter the full server list of the key with the
        // composite predicate instead.
        return super.choose(nodename);
    }

    @Override
    public AbstractServerPredicate getPredicate() {
        return predicate;
    }

}
