/*
 * Checks the parsing of ServiceConfig entries, ServiceConfigManager's built-in services and alias
 * lookup, and forced subscription. Also checks resetting providers through routing, and turning a
 * JSON provider reply into URLs and parameter maps. The reset test uses the Spring container's
 * serviceConfigManager bean and the static INSTATNCE singletons, so its state is shared with other
 * tests.
 */
package com.pelbetix.touda.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;
import com.pelbetix.touda.common.loadbalance.BalanceManager;
import com.pelbetix.touda.common.util.ServiceUtil;
import com.pelbetix.touda.common.vo.ServiceProvidersList;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ServiceConfigTest {

	@Test
	public void parsesEntryAndBuiltInServices() {
		// The entry gives, comma-separated, the load type with the balance type after "&", the
		// service name with its version after "&", and the target URL, whose query also becomes
		// the parameters.
		ServiceConfig config = new ServiceConfig("foo",
				"2&BestAvailableRule,com.exempt.Foo&2.0.0,http://127.0.0.1:8080/foo?a=1&b=2");
		assertEquals(2, config.getLoadType());
		assertEquals("BestAvailableRule", config.getBalanceType());
		assertEquals("com.exempt.Foo&2.0.0", config.getFullName());
		assertEquals("http://127.0.0.1:8080/foo?a=1&b=2", config.getTargetUrl());
		assertEquals("2", config.getParameter("b"));
		// A non-numeric load type and no URL part still parse, and the default version "&1.0.0" is
		// appended to the name.
		assertEquals("com.exempt.Bar&1.0.0", new ServiceConfig("bar", "x,com.exempt.Bar").getFullName());

		ServiceConfigManager manager = new ServiceConfigManager();
		manager.setMap(ImmutableMap.of("foo", "2,com.exempt.Foo,http://127.0.0.1:8080/foo"));
		// init adds built-in entries such as ServiceSubscribe and ServiceRegistry next to the
		// map's own, and maps each full name back to its alias.
		manager.init();
		assertEquals("com.pelbetix.touda.governor.servicecustom.J_RSY_001_0001&1.0.0",
				manager.getConfig("ServiceSubscribe").getFullName());
		assertEquals(1, manager.getConfig("ServiceRegistry").getLoadType());
		assertEquals("foo", manager.getServiceAliasName("com.exempt.Foo&1.0.0"));
		assertEquals("svc&1.0.0", ServiceUtil.getServiceKey("svc", Version.DefaultVersion));
		try {
			// A null version is rejected with IllegalArgumentException.
			ServiceUtil.getServiceKey("svc", null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void forcedSubscriptionSparesExemptPrefixes() {
		// Load type 2 becomes 1 for com.other, but stays 2 for a name under the exempt prefix
		// com.exempt.
		assertEquals(1, new ServiceConfig("a", "2,com.other.Foo,http://127.0.0.1:1/a").getLoadType());
		assertEquals(2, new ServiceConfig("b", "2,com.exempt.sub.Foo,http://127.0.0.1:1/b").getLoadType());
		try {
			// An empty entry is rejected with IllegalArgumentException.
			new ServiceConfig("c", "");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void providersAreResetThroughRouting() {
		ServiceConfigManager manager = (ServiceConfigManager) SpringContainer.INSTANCE.getSpringContext()
				.getBean("serviceConfigManager");
		ServiceConfig config = new ServiceConfig("routed", "2,com.exempt.Routed,http://127.0.0.1:1/r");
		manager.addServiceConfig("routed", config);
		String key = config.getFullName();
		URL local = new URL("http://127.0.0.1:8081/r?env=1");
		URL other = new URL("http://127.0.0.1:8082/r?env=2");
		config.setUrlList(Arrays.asList(local, other));
		config.setRouteFlag("0");
		BalanceManager.INSTATNCE.setBalancerType(key, "SampleRoundRobinRule");
		ServiceProvidersManager.INSTATNCE.setServiceProviders(key, Arrays.asList(local, other));
		ServiceProvidersManager.INSTATNCE.setServiceProviders("x.J_RSY_001_0009&1.0.0", Arrays.asList(other));

		// Routing the key's providers through flag "0" keeps only local (env=1), and its balancer
		// then holds one server. The J_RSY_001_0009 key keeps the list it was given.
		ServiceProvidersManager.INSTATNCE.resetServiceProviders();
		assertEquals(Arrays.asList(local), ServiceProvidersManager.INSTATNCE.getProviders(key));
		assertEquals(1, BalanceManager.INSTATNCE.getBalancerServer(key).size());
		assertEquals(Arrays.asList(other), ServiceProvidersManager.INSTATNCE.getProviders("x.J_RSY_001_0009&1.0.0"));

		// reset drops all providers, so the key then gives null.
		ServiceProvidersManager.INSTATNCE.reset();
		assertNull(ServiceProvidersManager.INSTATNCE.getProviders(key));
	}

	@Test
	public void providerReplyBecomesUrlsAndParameters() {
		String reply = "{\"customerInfo\":{\"T_trafficThreshold\":\"50\"},"
				+ "\"serviceInfo\":{\"T_balancePolicy\":\"BestAvailableRule\",\"T_cacheKey\":\"k\",\"T_extendAttribute\":\"x=1&bad&T_state=9\"},"
				+ "\"providerList\":[{\"T_url\":\"http://10.1.2.3:8080/file/J_FILE_003_0001?env=1&appVersion=0.1.0\"},{\"T_url\":\"\"}],"
				+ "\"routeFlag\":\"0\"}";
		ServiceProvidersList list = JSON.parseObject(reply, ServiceProvidersList.class);
		List<URL> urls = list.getServiceURLList();
		// The provider with an empty T_url is skipped, leaving one URL.
		assertEquals(1, urls.size());
		assertEquals("10.1.2.3", urls.get(0).getIp());
		assertEquals(8080, urls.get(0).getPort());
		assertEquals("0.1.0", urls.get(0).getParameter("appVersion"));
		assertEquals("/file/J_FILE_003_0001/10.1.2.3:8080", urls.get(0).getRegistPath());
		Map<String, String> params = list.getServiceParamterMap();
		// T_cacheKey is read as cacheKey, T_balancePolicy keeps its name, and T_state from
		// T_extendAttribute lands in the parameter map. Its x=1 and T_trafficThreshold come back
		// through the customer map.
		assertEquals("k", params.get("cacheKey"));
		assertEquals("BestAvailableRule", params.get("T_balancePolicy"));
		assertEquals("9", params.get("T_state"));
		assertEquals("1", list.getCustomerMap().get("x"));
		assertEquals("50", list.getCustomerMap().get("T_trafficThreshold"));
	}
}
