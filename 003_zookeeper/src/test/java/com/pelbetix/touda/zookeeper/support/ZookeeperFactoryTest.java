/*
 * Checks ZookeeperFactory's singleton against an in-process server. register fails before any
 * client exists, and initZkClient caches one client per exact address string. Registrations go to
 * the default client or to a named address as ephemeral nodes. parseToMap gives an empty map for
 * non-JSON or empty bytes.
 */
package com.pelbetix.touda.zookeeper.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbetix.touda.common.URL;
import com.pelbetix.touda.common.exception.ToudaRuntimeException;
import com.pelbetix.touda.zookeeper.ZookeeperClient;

import java.util.Arrays;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

public class ZookeeperFactoryTest {

	@Test
	public void registersOnTheDefaultClient() throws Exception {
		ZookeeperFactory factory = ZookeeperFactory.getInstance();
		URL url = new URL("http://10.1.2.3:8080/file/J_FILE_003_0001?env=1");
		try {
			// With no client initialised yet, register must throw ToudaRuntimeException.
			factory.register(url);
			fail();
		} catch (ToudaRuntimeException expected) {
		}
		try (TestingServer server = new TestingServer()) {
			String address = server.getConnectString();
			ZookeeperClient first = factory.initZkClient(address);
			assertSame(first, factory.initZkClient(address));
			// "localhost:port" is a different string for the same server, so it yields a second
			// client.
			ZookeeperClient second = factory.initZkClient("localhost:" + server.getPort());
			assertNotSame(first, second);

			// The one-argument register uses the first client, so its node vanishes once first is
			// closed below.
			factory.register(url);
			factory.register(new URL("http://10.1.2.4:8080/file/J_FILE_003_0001"), "localhost:" + server.getPort());
			// Both URLs land under their path /file/J_FILE_003_0001 as host:port children.
			assertEquals(2, first.getChildren("/file/J_FILE_003_0001").size());

			CuratorFramework curator = CuratorFrameworkFactory.newClient(address, new RetryOneTime(100));
			curator.start();
			// A non-zero ephemeral owner shows the node is ephemeral.
			assertTrue(curator.checkExists().forPath(url.getRegistPath()).getEphemeralOwner() != 0);
			first.close();
			assertEquals(Arrays.asList("10.1.2.4:8080"), curator.getChildren().forPath("/file/J_FILE_003_0001"));
			curator.close();
			second.close();
		}
		assertTrue(factory.parseToMap("not json".getBytes()).isEmpty());
		assertTrue(factory.parseToMap(new byte[0]).isEmpty());
	}
}
