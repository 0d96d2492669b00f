/*
 * Checks how AppRouteManager narrows a provider list by the "env" parameter: by the route flag, by
 * a configured subscribe environment, and by route scripts stored in appRouteInfo. All of this is
 * static state, which restore puts back after each test.
 */
package com.pelbetix.touda.common;

import static org.junit.Assert.assertEquals;

import com.pelbetix.touda.common.util.ConfigUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class AppRouteManagerTest {

	private final URL env1 = new URL("http://127.0.0.1:9001/s?env=1&appVersion=0.1.0");
	private final URL env2 = new URL("http://127.0.0.1:9002/s?env=2");
	private final URL noEnv = new URL("http://127.0.0.1:9003/s");
	private final List<URL> urls = Arrays.asList(env1, env2, noEnv);

	@After
	public void restore() {
		// Setting the index back to -1 and removing both properties undoes what the tests set.
		AppRouteManager.appRouteInfo.put("touda.app.route.index", "-1");
		ConfigUtils.getProperties().remove("touda.app.subscribe.env");
		ConfigUtils.getProperties().remove("force.request.with.env");
	}

	private List<URL> route(List<URL> list) {
		return AppRouteManager.INSTANCE.getAppTargetUrl("0", "svc", list);
	}

	@Test
	public void routesToOwnEnvironment() {
		// Flag "0" keeps only env1 (env=1), while flag "1" returns the list unchanged.
		assertEquals(Arrays.asList(env1), route(urls));
		assertEquals(urls, AppRouteManager.INSTANCE.getAppTargetUrl("1", "svc", urls));

		ServiceConfig config = new ServiceConfig("svc", "2,com.exempt.Svc,http://127.0.0.1:1/s");
		config.setUrlList(urls);
		config.setRouteFlag("0");
		assertEquals(Arrays.asList(env1), config.getUrlList());
	}

	@Test
	public void subscribeEnvAndForcedEnvFallbacks() {
		// Subscribe environment "2" selects env2. One that matches no provider keeps the whole
		// list, unless force.request.with.env is true, which gives an empty list.
		ConfigUtils.getProperties().setProperty("touda.app.subscribe.env", "2");
		assertEquals(Arrays.asList(env2), route(urls));
		ConfigUtils.getProperties().setProperty("touda.app.subscribe.env", "3");
		assertEquals(urls, route(urls));
		ConfigUtils.getProperties().setProperty("force.request.with.env", "true");
		assertEquals(Collections.emptyList(), route(urls));
	}

	@Test
	public void routesByScripts() {
		AppRouteManager.appRouteInfo.put("touda.app.route.index", "1");
		// stored as a JSON value would store it: quotes escaped
		AppRouteManager.appRouteInfo.put("T_preScript",
				"function route_ES(env, svc){ return env == \\\"1\\\" && svc == \\'svc\\'; }");
		// The suffix script splits the comma-joined provider strings on "_" and keeps the
		// positions whose fourth field is "0.1.0", which leaves only env1.
		AppRouteManager.appRouteInfo.put("T_sufScript", "function pick(flag, ips){\\n"
				+ " if (flag != \\\"true\\\") return \\\"\\\";\\n"
				+ " var out = []; var list = ips.split(\\\",\\\");\\n"
				+ " for (var i = 0; i < list.length; i++) { if (list[i].split(\\\"_\\\")[3] == \\\"0.1.0\\\") out.push(i); }\\n"
				+ " return out.join(\\\",\\\"); }");
		assertEquals(Arrays.asList(env1), route(urls));
		// preScript false: the suffix script returns "" and the whole list is kept
		assertEquals(urls, AppRouteManager.INSTANCE.getAppTargetUrl("0", "other", urls));
		// parameter count not matching the letters after "_"
		AppRouteManager.appRouteInfo.put("T_preScript", "function route_EA(env){ return true; }");
		assertEquals(urls, route(urls));
		// a position out of range falls back to the whole list
		AppRouteManager.appRouteInfo.put("T_preScript", "function route_E(env){ return true; }");
		AppRouteManager.appRouteInfo.put("T_sufScript", "function pick(flag, ips){ return \"7\"; }");
		assertEquals(urls, route(urls));
	}
}
