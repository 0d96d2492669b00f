/*
 * Refreshes a Spring context holding ConfigProcessor twice. The first time has no zookeeper
 * address, and refresh must still complete. The second runs against an in-process server, and the
 * entries of /touda/config/testApp must show up in ConfigUtils and follow a later setData,
 * including the removal of a dropped key. Last, it checks that ZookeeperFactory can register a URL
 * once the processor has run.
 */
package com.pelbetix.touda.zookeeper.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.collect.ImmutableMap;
import com.pelbetix.touda.common.URL;
import com.pelbetix.touda.common.util.ConfigUtils;
import com.pelbetix.touda.zookeeper.ZookeeperClient;
import com.pelbetix.touda.zookeeper.support.ZookeeperFactory;

import java.util.Arrays;

import org.apache.curator.test.TestingServer;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class ConfigProcessorTest {

	@Test
	public void loadsTheConfigNodeAtStartAndFollowsIt() throws Exception {
		GenericApplicationContext withoutAddress = new GenericApplicationContext();
		withoutAddress.registerBean(ConfigProcessor.class);
		withoutAddress.refresh();
		withoutAddress.close();

		try (TestingServer server = new TestingServer()) {
			// The address is put into the shared properties before the second refresh, so the
			// processor sees it there.
			ConfigUtils.getProperties().setProperty("touda.zookeeper.address", server.getConnectString());
			ZookeeperClient writer = new com.pelbetix.touda.zookeeper.curator.CuratorZookeeperClient(server.getConnectString());
			writer.create("/touda/config/testApp", false, ImmutableMap.<String, Object>of("db.url", "jdbc:a", "pool", 5));

			GenericApplicationContext context = new GenericApplicationContext();
			context.registerBean(ConfigProcessor.class);
			context.refresh();
			assertEquals("jdbc:a", ConfigUtils.getProperty("db.url"));
			assertEquals("5", ConfigUtils.getProperty("pool"));

			writer.setData("/touda/config/testApp", ImmutableMap.<String, Object>of("db.url", "jdbc:b"));
			// The update arrives through an asynchronous listener, so the test polls every 50 ms
			// for up to 10 s.
			long deadline = System.currentTimeMillis() + 10000;
			while (!"jdbc:b".equals(ConfigUtils.getProperty("db.url")) && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			assertEquals("jdbc:b", ConfigUtils.getProperty("db.url"));
			// pool is missing from the new node data, so it must be removed from the properties,
			// not kept.
			assertNull(ConfigUtils.getProperty("pool"));

			ZookeeperFactory.getInstance().register(new URL("http://127.0.0.1:8080/svc"));
			assertEquals(Arrays.asList("127.0.0.1:8080"), writer.getChildren("/svc"));
			context.close();
			writer.close();
		}
	}
}
