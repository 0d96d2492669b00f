package com.pelbetix.touda.common.loadbalance.manager;

import com.pelbetix.touda.common.ServiceConfig;
import com.pelbetix.touda.common.URL;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoadBalancer implements ILoadBalancer {
    private static final Logger logger = LoggerFactory.getLogger(AbstractLoadBalancer.class);

    public enum ServerGroup {
        ALL,
        STATUS_UP,
        STATUS_NOT_UP
    }

    /**
     * Get an alive server without a service key
     *
     * @return the chosen server
     */
    public Server chooseServer() {
        // Passes a null service key to chooseServer(String).
        return chooseServer(null);
    }

    /**
     * Obtain the LoadBalancer stats of the given service key.
     */
    @Override
    public abstract LoadBalancerStats getLoadBalancerStats(String nodename);

    public abstract Map<String, LoadBalancerStats> getLoadBalancerStatses();

    @Override
    public abstract URL select(String nodename);

    /**
     * Balancer rules
     *
     * @param urls list of urls
     * @param serviceConfig service whose full name is used as the service key
     * @return the chosen url
     */
    @Override
    public URL select(List<URL> urls, ServiceConfig serviceConfig) {
        // The urls list is never read; the choice rests only on the service full name passed to
        // select(String).
        URL url = select(serviceConfig.getFullName());
        logger.debug("Balancer load serviceKey={},choose url={}", serviceConfig.getFullName(), url);
        return url;
    }
}
