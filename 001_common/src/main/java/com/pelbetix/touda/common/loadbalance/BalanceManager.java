/*
 * Routes each service key to a load-balancing strategy and forwards server lists and call
 * statistics to it. A LoadBalance set explicitly for a key wins. Otherwise the key's BalancerType,
 * or the default type, picks one of five balancers that init creates once and all keys share.
 * Server and statistics updates reach only balancers that implement ILoadBalancer, which hold the
 * per-key state; for any other LoadBalance they are ignored or answered with null.
 */
package com.pelbetix.touda.common.loadbalance;

import com.google.common.collect.Maps;
import com.pelbetix.touda.common.URL;
import com.pelbetix.touda.common.loadbalance.manager.BalancerType;
import com.pelbetix.touda.common.loadbalance.manager.BaseLoadBalancer;
import com.pelbetix.touda.common.loadbalance.manager.ILoadBalancer;
import com.pelbetix.touda.common.loadbalance.manager.LoadBalancerStats;
import com.pelbetix.touda.common.loadbalance.manager.Server;
import com.pelbetix.touda.common.loadbalance.rule.AvailabilityFilteringRule;
import com.pelbetix.touda.common.loadbalance.rule.BestAvailableRule;
import com.pelbetix.touda.common.loadbalance.rule.IRule;
import com.pelbetix.touda.common.loadbalance.rule.SampleRoundRobinRule;
import com.pelbetix.touda.common.loadbalance.rule.WeightedResponseTimeRule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：负载均衡策略的管理者
 */
public class BalanceManager {
	private static final Logger logger = LoggerFactory.getLogger(BalanceManager.class);

	/**
	 * Built eagerly; the private constructor runs init once, so every caller shares the same five
	 * balancer objects.
	 */
	public static final BalanceManager INSTATNCE = new BalanceManager();
	private ConcurrentMap<String, LoadBalance> map = Maps.newConcurrentMap();
	private ILoadBalancer sampleRoundRobinBalancer;
	private ILoadBalancer weightedResponseTimeBalancer;
	private LoadBalance weightedRoundRobinBalancer;
	private ILoadBalancer bestAvailableBalancer;
	private ILoadBalancer availabilityFilteringBalancer;
    /**
     * Package-private, unlike the other fields; it is the same rule instance given to
     * sampleRoundRobinBalancer.
     */
    IRule roundRobinRule;

	private BalanceManager() {
		init();
	}

	/**
	 * Strategy per service key, filled by setBalancerType. getBalance reads it only when no
	 * explicit LoadBalance is stored for the key.
	 */
	private ConcurrentMap<String, BalancerType> balancerMap = Maps.newConcurrentMap();

	public void setLoadBalance(String serviceKey, LoadBalance balance) {
		// A later call for the same key replaces the earlier balance.
		map.put(serviceKey, balance);
	}

	private void init() {
		//初始化所有策略
		roundRobinRule = new SampleRoundRobinRule();
		sampleRoundRobinBalancer = new BaseLoadBalancer(BalancerType.SampleRoundRobinRule.getFlag(), roundRobinRule);
		IRule weightedResponseTimeRule = new WeightedResponseTimeRule();
		weightedResponseTimeBalancer = new BaseLoadBalancer(BalancerType.WeightedResponseTimeRule.getFlag(),
				weightedResponseTimeRule);
		weightedRoundRobinBalancer = new RoundRobinLoadBalance();
		IRule bestAvailableRule = new BestAvailableRule();
		bestAvailableBalancer = new BaseLoadBalancer(BalancerType.BestAvailableRule.getFlag(), bestAvailableRule);
		IRule availabilityFilteringRule = new AvailabilityFilteringRule();
		availabilityFilteringBalancer = new BaseLoadBalancer(BalancerType.AvailabilityFilteringRule.getFlag(),
				availabilityFilteringRule);

	}

	public LoadBalance getBalance(String serviceKey) {
	    //从map中获取负载策略; a balancer set by setLoadBalance comes first
	    LoadBalance custom = map.get(serviceKey);
	    if (custom != null) {
	        return custom;
	    }
	    BalancerType  type = getBalancerType(serviceKey);
	    return getBanlancerByBalancerType(type);
	}
	
	/**
	 * 描述：根据负载均衡方式获取不同的负载均衡器
	 */
	
	public LoadBalance getBanlancerByBalancerType(BalancerType type) {
        LoadBalance result = null;
        // Switching on a null type throws NullPointerException. getBalance avoids passing a map
        // miss by substituting BalancerType.getDefault().
        switch (type) {
        case SampleRoundRobinRule:
            result = sampleRoundRobinBalancer;
            break;
        case WeightedRoundRonbinRule:
            result = weightedRoundRobinBalancer;
            break;
        case WeightedResponseTimeRule:
            result = weightedResponseTimeBalancer;
            break;
        case BestAvailableRule:
            result = bestAvailableBalancer;
            break;
        case AvailabilityFilteringRule:
            result = availabilityFilteringBalancer;
            break;
        default:
            // Any constant not matched above uses the weighted round-robin balancer.
            result = weightedRoundRobinBalancer;
            break;
         }
        return result;
    }

	/**
	 * 描述：根据指定的负载均衡器更新服务可用列表
	 */
	public void addServerList(String serviceKey,List<URL> invokers) {
		// Only an ILoadBalancer keeps per-key server lists, so other balances skip this call
		// entirely. Each URL becomes a new Server, and the whole list goes to addServers under
		// this key in one call.
		LoadBalance balance = getBalance(serviceKey);
		if (balance instanceof ILoadBalancer) {
		    List<Server> newServers = new ArrayList<Server>();
		    for (URL url:invokers) {
		        newServers.add(new Server(url));
		    }
		    logger.debug("before update serviceKey={} servers={}",serviceKey,invokers);
			((ILoadBalancer) balance).addServers(serviceKey, newServers);
			logger.debug("after update serviceKey={} servers={}",serviceKey,invokers);
		}
	}
	public void addServerListUseServer(String serviceKey,List<Server> invokers) {
		LoadBalance balance = getBalance(serviceKey);
		if (balance instanceof ILoadBalancer) {
			((ILoadBalancer) balance).addServers(serviceKey, invokers);
		}
	}

	/**
	 * 描述：刷新响应时间
	 */
	public void noteResponseTime(String serviceKey, URL url, long responseTime) {
		LoadBalance balance = getBalance(serviceKey);
		if (balance instanceof ILoadBalancer) {
			LoadBalancerStats stats = ((ILoadBalancer) balance).getLoadBalancerStats(serviceKey);
			// When the balancer holds no stats for this key, the sample is dropped with only a
			// debug log.
			if (stats == null) {
                logger.debug("update ResponseTime : serviceKey={},url={},responseTime={}",new Object[]{serviceKey,url.toString(),responseTime});
				return;
			}
			Server server = new Server(url);
			stats.noteResponseTime(server, responseTime);
			// Records the response time and ends the active request counted for the same server.
			stats.decrementActiveRequestsCount(server);
		}
	}

	/**
	 * 描述：刷新故障次数
	 */
	public void incrementSuccessiveConnectionFailureCount(String serviceKey, URL url) {
		// Only ILoadBalancer balancers track failures. For any other balance, or when no stats
		// exist for the key, the call does nothing.
		LoadBalance balance = getBalance(serviceKey);
		if (balance instanceof ILoadBalancer) {
			LoadBalancerStats stats = ((ILoadBalancer) balance).getLoadBalancerStats(serviceKey);
			if (stats == null) {
				logger.debug("update SuccessiveConnectionFailureCount : serviceKey={},url={}",serviceKey,url.toString());
				return;
			}

			Server server = new Server(url);
			stats.incrementSuccessiveConnectionFailureCount(server);
		}
	}

	/**
	 * 描述：刷新活跃请求数
	 */
	public void incrementActiveRequestsCount(String serviceKey, URL url) {
		// Marks a request as started. The matching decrement happens in noteResponseTime, so each
		// call should be paired with one response-time report.
		LoadBalance balance = getBalance(serviceKey);
		if (balance instanceof ILoadBalancer) {
			LoadBalancerStats stats = ((ILoadBalancer) balance).getLoadBalancerStats(serviceKey);
			if (stats == null) {
				logger.debug("update SuccessiveConnectionFailureCount : serviceKey={},url={}",serviceKey,url.toString());
				return;
			}
			Server server = new Server(url);
			stats.incrementActiveRequestsCount(server);
		}
	}

	/**
	 * 描述：如果负载均衡器为ILoadBalancer的实例则返回其所有的节点，否则返回null
	 */
	public List<Server> getBalancerServer(String serviceKey) {
		LoadBalance balance = getBalance(serviceKey);
		if (balance instanceof ILoadBalancer) {
			return ((ILoadBalancer) balance).getAllServers(serviceKey);
		}
		// Null signals a balancer without server lists, as distinct from an ILoadBalancer that
		// returns its own list.
		return null;
	}

	/**
	 * 描述：获取某一服务的负载均衡类型
	 */
	public BalancerType getBalancerType(String serviceKey) {
		// Unknown keys get BalancerType.getDefault() and are not stored, so a later
		// setBalancerType still takes effect.
		BalancerType type = balancerMap.get(serviceKey);
		if (null == type) {
			return BalancerType.getDefault();
		}
		return type;
	}

	public void setBalancerType(String serviceKey, String balancerType) {
		// The string is resolved through BalancerType.getBalancerType. The result matters only
		// while no setLoadBalance entry exists for the key.
		BalancerType type = BalancerType.getBalancerType(balancerType);
		balancerMap.put(serviceKey, type);
	}

	public LoadBalancerStats getBalancerLbStats(String serviceKey) {
		// Returns null both for balancers that are not ILoadBalancer and when the ILoadBalancer
		// has no stats for the key.
		LoadBalance balance = getBalance(serviceKey);
		if (balance instanceof ILoadBalancer) {
			return ((ILoadBalancer) balance).getLoadBalancerStats(serviceKey);
		}
		return null;
	}
}
