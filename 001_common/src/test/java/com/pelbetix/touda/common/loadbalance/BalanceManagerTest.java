/*
 * Tests the balancer registry singleton with two providers weighted 1 and 3, one test per rule
 * chosen by name. Each test uses its own service name, so its key does not clash inside the shared
 * singleton; count tallies how often one URL is picked. The tests cover weighted round robin as
 * the default and as the fallback for an unknown rule name, plain alternation, and response-time
 * weighting. They also cover how active-request counts, response times and tripped circuit
 * breakers steer the best-available and availability-filtering rules.
 */
package com.pelbetix.touda.common.loadbalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelbetix.touda.common.ServiceConfig;
import com.pelbetix.touda.common.ServiceProvidersManager;
import com.pelbetix.touda.common.URL;
import com.pelbetix.touda.common.loadbalance.manager.BalancerType;
import com.pelbetix.touda.common.loadbalance.manager.Server;
import com.pelbetix.touda.common.loadbalance.manager.ServerStats;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BalanceManagerTest {

	private final BalanceManager manager = BalanceManager.INSTATNCE;
	private final URL a = new URL("http://127.0.0.1:7001/svc?weight=1");
	private final URL b = new URL("http://127.0.0.1:7002/svc?weight=3");
	private final List<URL> urls = Arrays.asList(a, b);

	/**
	 * Sets the rule and registers both providers under the config's full name, which every manager
	 * call in these tests uses as the key.
	 */
	private ServiceConfig balanced(String name, String type) {
		ServiceConfig config = new ServiceConfig(name, "2,com.exempt." + name + ",http://127.0.0.1:1/x");
		manager.setBalancerType(config.getFullName(), type);
		manager.addServerList(config.getFullName(), urls);
		return config;
	}

	private int count(ServiceConfig config, URL url, int picks) {
		int hits = 0;
		for (int i = 0; i < picks; i++) {
			if (url.equals(manager.getBalance(config.getFullName()).select(urls, config))) {
				hits++;
			}
		}
		return hits;
	}

	@Test
	public void customBalancerIsUsedForItsKey() {
		LoadBalance custom = new RoundRobinLoadBalance();
		manager.setLoadBalance("custom-key", custom);
		assertSame(custom, manager.getBalance("custom-key"));
	}

	@Test
	public void weightedRoundRobinIsTheDefault() {
		ServiceConfig config = new ServiceConfig("Wrr", "2,com.exempt.Wrr,http://127.0.0.1:1/x");
		assertEquals(BalancerType.WeightedRoundRonbinRule, manager.getBalancerType(config.getFullName()));
		manager.setBalancerType(config.getFullName(), "NoSuchRule");
		assertEquals(BalancerType.WeightedRoundRonbinRule, manager.getBalancerType(config.getFullName()));
		// With weights 1 and 3, four picks give a once and b three times.
		assertEquals(1, count(config, a, 4));
		List<URL> unweighted = Arrays.asList(new URL("http://127.0.0.1:7003/svc"), new URL("http://127.0.0.1:7004/svc"));
		for (int i = 0; i < 4; i++) {
			// URLs with no weight parameter are taken in turn, the first one first.
			assertEquals(unweighted.get(i % 2), manager.getBalance(config.getFullName()).select(unweighted, config));
		}
		// This rule has no balancer server registered, and selecting by key alone reads the
		// providers stored in the providers manager.
		assertNull(manager.getBalancerServer(config.getFullName()));
		ServiceProvidersManager.INSTATNCE.setServiceProviders("wrr-key", Arrays.asList(b));
		assertEquals(b, manager.getBalance("wrr-key").select("wrr-key"));
	}

	@Test
	public void sampleRoundRobinAlternates() {
		ServiceConfig config = balanced("Rr", "SampleRoundRobinRule");
		URL first = manager.getBalance(config.getFullName()).select(urls, config);
		URL second = manager.getBalance(config.getFullName()).select(urls, config);
		assertTrue(first != second);
		// The third pick equals the first, so the rule alternates between the two providers; a key
		// with no providers selects null.
		assertEquals(first, manager.getBalance(config.getFullName()).select(urls, config));
		assertNull(manager.getBalance("unknown").select("unknown"));
	}

	@Test
	public void responseTimesWeightTheChoice() {
		ServiceConfig config = balanced("Wrt", "WeightedResponseTimeRule");
		// Before any response time is noted, the picks split evenly, 2 of 4.
		assertEquals(2, count(config, a, 4));
		manager.noteResponseTime(config.getFullName(), a, 10);
		manager.noteResponseTime(config.getFullName(), b, 1000);
		// With response times of 10 for a and 1000 for b, a should win more than 150 of 200 picks.
		assertTrue(count(config, a, 200) > 150);
	}

	@Test
	public void bestAvailableAvoidsBusyAndTrippedServers() {
		ServiceConfig config = balanced("Best", "BestAvailableRule");
		String key = config.getFullName();
		manager.incrementActiveRequestsCount(key, a);
		// One active request on a sends the pick to b; then two on b send it back to a.
		assertEquals(b, manager.getBalance(key).select(urls, config));
		manager.incrementActiveRequestsCount(key, b);
		manager.incrementActiveRequestsCount(key, b);
		assertEquals(a, manager.getBalance(key).select(urls, config));
		// Each noted response time ends one active request, so b drops to 0 against a's 1 and is
		// chosen again.
		manager.noteResponseTime(key, b, 5);
		manager.noteResponseTime(key, b, 5);
		assertEquals(b, manager.getBalance(key).select(urls, config));
		for (int i = 0; i < 3; i++) {
			// Three successive connection failures trip a's breaker, and the stats then show a
			// with no active requests, so the failures also clear the request left open on a.
			manager.incrementSuccessiveConnectionFailureCount(key, a);
		}
		assertEquals(b, manager.getBalance(key).select(urls, config));
		ServerStats statsOfA = manager.getBalancerLbStats(key).getSingleServerStat(new Server(a));
		assertTrue(statsOfA.isCircuitBreakerTripped());
		assertEquals(0, statsOfA.getActiveRequestsCount());
	}

	@Test
	public void availabilityFilteringSkipsTrippedAndBusyServers() {
		ServiceConfig config = balanced("Avail", "AvailabilityFilteringRule");
		String key = config.getFullName();
		for (int i = 0; i < 3; i++) {
			manager.incrementActiveRequestsCount(key, a);
			manager.noteResponseTime(key, a, 5);
		}
		// Three increments matched by three response notes leave zero active requests.
		assertEquals(0, manager.getBalancerLbStats(key).getSingleServerStat(new Server(a)).getActiveRequestsCount());
		assertEquals(2, count(config, a, 4));
		manager.incrementActiveRequestsCount(key, a);
		manager.incrementActiveRequestsCount(key, a);
		// With two active requests, a is skipped in every pick; one response note brings it back
		// into the even split.
		assertEquals(0, count(config, a, 4));
		manager.noteResponseTime(key, a, 5);
		assertEquals(2, count(config, a, 4));
		for (int i = 0; i < 3; i++) {
			manager.incrementSuccessiveConnectionFailureCount(key, a);
		}
		// Three failures trip a's breaker, so all six picks go to b.
		assertEquals(0, count(config, a, 6));
		for (int i = 0; i < 3; i++) {
			manager.incrementSuccessiveConnectionFailureCount(key, b);
		}
		// With both providers tripped, the rule still returns one of them rather than null.
		assertNotNull(manager.getBalance(key).select(urls, config));
		// stats calls for a key that never had servers are dropped
		manager.setBalancerType("empty-key", "AvailabilityFilteringRule");
		manager.noteResponseTime("empty-key", a, 1);
		assertNull(manager.getBalancerLbStats("empty-key"));
	}
}
