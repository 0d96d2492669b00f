/*
 * Picks a provider by weighted round robin over the given list, or over ServiceProvidersManager's
 * providers for the key. Each provider's "weight" URL parameter gives its weight: 100 when missing
 * or not a number, 0 when negative. One counter per service key keeps services advancing on their
 * own.
 */
package com.pelbetix.touda.common.loadbalance;

import com.google.common.collect.Maps;
import com.pelbetix.touda.common.ServiceConfig;
import com.pelbetix.touda.common.ServiceProvidersManager;
import com.pelbetix.touda.common.URL;
import com.pelbetix.touda.common.util.ValueUtil;

import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按URL的weight参数加权轮询，每个服务单独计数
 */
public class RoundRobinLoadBalance implements LoadBalance {

	private static final int DEFAULT_WEIGHT = 100;

	private final ConcurrentMap<String, AtomicInteger> sequences = Maps.newConcurrentMap();

	@Override
	public URL select(List<URL> invokers, ServiceConfig serviceConfig) {
		return select(serviceConfig.getFullName(), invokers);
	}

	@Override
	public URL select(String serviceKey) {
		return select(serviceKey, ServiceProvidersManager.INSTATNCE.getProviders(serviceKey));
	}

	private URL select(String serviceKey, List<URL> invokers) {
		if (invokers == null || invokers.isEmpty()) {
			return null;
		}
		int[] weights = new int[invokers.size()];
		int totalWeight = 0;
		int maxWeight = 0;
		for (int i = 0; i < weights.length; i++) {
			weights[i] = getWeight(invokers.get(i));
			totalWeight += weights[i];
			maxWeight = Math.max(maxWeight, weights[i]);
		}
		AtomicInteger sequence = sequences.computeIfAbsent(serviceKey, key -> new AtomicInteger());
		// Masking the sign bit keeps the index non-negative once the counter wraps past
		// Integer.MAX_VALUE.
		int current = sequence.getAndIncrement() & Integer.MAX_VALUE;
		// When every weight is zero this becomes plain round robin.
		if (totalWeight <= 0) {
			return invokers.get(current % invokers.size());
		}
		// Example with weights A=2 and B=1: the total is 3, round 0 yields A,B and round 1 yields
		// A, so offsets 0, 1 and 2 pick A, B and A.
		int offset = current % totalWeight;
		// Round r lists, in order, the providers whose weight is over r, so each share is spread out.
		for (int round = 0; round < maxWeight; round++) {
			for (int i = 0; i < weights.length; i++) {
				if (weights[i] > round && offset-- == 0) {
					return invokers.get(i);
				}
			}
		}
		return invokers.get(current % invokers.size());
	}

	private int getWeight(URL url) {
		return Math.max(ValueUtil.getInt(url.getParameter("weight"), DEFAULT_WEIGHT), 0);
	}
}
