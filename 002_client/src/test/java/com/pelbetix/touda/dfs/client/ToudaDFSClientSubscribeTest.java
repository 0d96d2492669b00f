/*
 * Reruns the inherited client tests, with providers found through the governor service; a local
 * server started before the class answers from a JSON providers file. One extra test checks that a
 * single upload subscribes one provider on port 8078, feeds its balancer stats and call
 * statistics, and records a return code. It also checks that an unreachable provider counts one
 * connection failure. The other checks that an unknown service, and a subscribe service without an
 * address, fail with runtime errors.
 */
package com.pelbetix.touda.dfs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbetix.touda.common.ServiceConfig;
import com.pelbetix.touda.common.ServiceProvidersManager;
import com.pelbetix.touda.common.URL;
import com.pelbetix.touda.common.Version;
import com.pelbetix.touda.common.loadbalance.BalanceManager;
import com.pelbetix.touda.common.loadbalance.manager.Server;
import com.pelbetix.touda.common.loadbalance.manager.ServerStats;
import com.pelbetix.touda.common.statistic.ReturnCodeStatisticManager;
import com.pelbetix.touda.common.statistic.ServicesStatisticManager;
import com.pelbetix.touda.proxy.Invoker;
import com.pelbetix.touda.proxy.util.ServiceHelper;
import com.pelbetix.touda.stubs.GovernorStub;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The same client calls in non-direct mode (touda-subscribe.properties, run by its own surefire
 * execution): providers come from the governor stand-in, whose address is in the test
 * spring-proxy.xml.
 */
public class ToudaDFSClientSubscribeTest extends ToudaDFSClientTest {

	/**
	 * Key used for providers, balancer stats and statistics: the service full name, then "&", then
	 * the version.
	 */
	private static final String UPLOAD_KEY = "com.pelbetix.touda.toudafile.servicecustom.J_UPLOAD_001_0001&1.0.0";
	private static GovernorStub governor;

	@BeforeClass
	public static void startGovernor() throws Exception {
		governor = new GovernorStub(new File("src/test/resources/governor-providers.json"), GovernorStub.DEFAULT_PORT);
		governor.start();
	}

	@AfterClass
	public static void stopGovernor() {
		governor.stop();
	}

	/**
	 * Calls the service configured under the alias with the default version and an empty parameter
	 * map, so only lookup and connection are exercised.
	 */
	private static void invoke(String alias) throws IOException {
		Invoker.invoke(Invoker.initProxyContext(alias, Version.DefaultVersion, null, null, new HashMap<String, Object>(), false));
	}

	@Test
	public void callsAreSubscribedBalancedAndCounted() throws Exception {
		ToudaDFSClient.getInstance().upload("s.txt", new byte[] { 1 }, meta());
		URL provider = ServiceProvidersManager.INSTATNCE.getProviders(UPLOAD_KEY).get(0);
		assertEquals(1, ServiceProvidersManager.INSTATNCE.getProviders(UPLOAD_KEY).size());
		assertEquals(8078, provider.getPort());
		ServerStats stats = BalanceManager.INSTATNCE.getBalancerLbStats(UPLOAD_KEY).getSingleServerStat(new Server(provider));
		assertTrue(stats.getResponseCount() > 0);
		// Each finished call ends its active request, so none remain open.
		assertEquals(0, stats.getActiveRequestsCount());
		assertTrue(ServicesStatisticManager.INSTANCE.getServiceInfoMap().get(UPLOAD_KEY + "consumer")
				.get("127.0.0.1:8078").getSuccessCount() > 0);
		// The successful upload must have recorded return code 000000.
		assertTrue(ReturnCodeStatisticManager.INSTANCE.getAddInfoMap().containsKey("000000"));

		// This service's provider is expected at port 1 on localhost, where connecting fails with
		// an IOException and one successive failure is counted.
		ServiceHelper.setConfig(new ServiceConfig("Unreachable", "1,com.example.Unreachable"));
		try {
			invoke("Unreachable");
			fail();
		} catch (IOException expected) {
		}
		assertEquals(1, BalanceManager.INSTATNCE.getBalancerLbStats("com.example.Unreachable&1.0.0")
				.getSingleServerStat(new Server(new URL("http://127.0.0.1:1/unreachable"))).getSuccessiveConnectionFailureCount());
	}

	@Test
	public void unknownServiceAndSubscribeWithoutAddressFail() throws Exception {
		ServiceHelper.setConfig(new ServiceConfig("Unknown", "1,com.example.Unknown"));
		try {
			invoke("Unknown");
			fail();
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("100404"));
		}
		// The real subscribe config is kept so finally can put it back; the replacement has the
		// same full name but no address, and the invoker rejects that.
		ServiceConfig subscribe = ServiceHelper.getConfig(Invoker.SERVICE_SUBSCRIBE);
		ServiceConfig noAddress = new ServiceConfig(Invoker.SERVICE_SUBSCRIBE, "1," + subscribe.getFullName());
		ServiceHelper.setConfig(noAddress);
		try {
			invoke("Unknown");
			fail();
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("ServiceSubscribe has no address"));
		} finally {
			ServiceHelper.setConfig(subscribe);
		}
	}
}
