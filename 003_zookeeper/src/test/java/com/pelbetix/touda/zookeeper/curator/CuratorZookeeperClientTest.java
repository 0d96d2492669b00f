/*
 * Runs the Curator-backed ZookeeperClient against a fresh in-process server for each test. The
 * tests cover node creation with JSON data, typed reads, replacement and deletion, child and data
 * listeners, and connection state events. Listeners push events onto blocking queues that the test
 * polls with timeouts, so a missing event shows up as null instead of a hang. start and stop open
 * and close the server and client around every test.
 */
package com.pelbetix.touda.zookeeper.curator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.pelbetix.touda.zookeeper.ChildListener;
import com.pelbetix.touda.zookeeper.DataListener;
import com.pelbetix.touda.zookeeper.StateListener;
import com.pelbetix.touda.zookeeper.ZookeeperClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CuratorZookeeperClientTest {

	private TestingServer server;
	private ZookeeperClient client;

	@Before
	public void start() throws Exception {
		server = new TestingServer();
		client = new CuratorZookeeperTransporter().connect(server.getConnectString());
	}

	@After
	public void stop() throws Exception {
		client.close();
		server.close();
	}

	@Test
	public void nodesDataAndChildren() {
		client.create("/app/services/a", false, ImmutableMap.<String, Object>of("port", 8080, "host", "h1"));
		// The later asserts still see host h1 and port 8080, so creating an existing node leaves
		// its data unchanged.
		client.create("/app/services/a", false, ImmutableMap.<String, Object>of("port", 1));
		client.create("/app/services/b", true);
		assertEquals(Arrays.asList("a", "b"), sorted(client.getChildren("/app/services")));
		assertEquals("h1", client.getData("/app/services/a").get("host"));
		// Typed reads convert the stored number 8080 to Integer 8080 or to the String "8080".
		assertEquals(Integer.valueOf(8080), client.getData("/app/services/a", "port", Integer.class));
		assertEquals("8080", client.getData("/app/services/a", "port", String.class));
		// setData replaces the whole map instead of merging it, so host is gone afterwards.
		client.setData("/app/services/a", ImmutableMap.<String, Object>of("port", 9090));
		assertEquals(9090, client.getData("/app/services/a").get("port"));
		assertNull(client.getData("/app/services/a", "host", String.class));
		client.delete("/app/services/b");
		// Deleting a node that doesn't exist must not throw.
		client.delete("/app/services/missing");
		assertEquals(Arrays.asList("a"), client.getChildren("/app/services"));
		// A missing path reads as an empty list or map, not null.
		assertEquals(Collections.emptyList(), client.getChildren("/nothing"));
		assertTrue(client.getData("/nothing").isEmpty());
	}

	@Test
	public void listenersSeeEveryChangeUntilRemoved() throws Exception {
		final BlockingQueue<List<String>> childEvents = new LinkedBlockingQueue<List<String>>();
		ChildListener childListener = new ChildListener() {
			public void childChanged(String path, List<String> children) {
				childEvents.add(sorted(children));
			}
		};
		final BlockingQueue<String> dataEvents = new LinkedBlockingQueue<String>();
		DataListener dataListener = new DataListener() {
			public void dataChanged(String path, byte[] data) {
				dataEvents.add(path + "=" + new String(data));
			}
		};
		// Adding listeners on a path that doesn't exist yet returns its current children and data,
		// both empty.
		assertEquals(Collections.emptyList(), client.addChildListener("/watched", childListener));
		assertTrue(client.addDataListener("/watched", dataListener).isEmpty());
		// Creating the child also creates the parent /watched with empty data, hence the
		// "/watched=" event.
		client.create("/watched/x", false);
		assertEquals("/watched=", dataEvents.poll(5, TimeUnit.SECONDS));
		List<String> children = childEvents.poll(5, TimeUnit.SECONDS);
		// the parent's creation may be seen before its child is there
		if (children != null && children.isEmpty()) {
			children = childEvents.poll(5, TimeUnit.SECONDS);
		}
		assertEquals(Arrays.asList("x"), children);
		client.create("/watched/y", true);
		assertEquals(Arrays.asList("x", "y"), childEvents.poll(5, TimeUnit.SECONDS));
		client.setData("/watched", ImmutableMap.<String, Object>of("k", "v1", "port", 8080));
		// Data is stored as JSON text with the keys in insertion order.
		assertEquals("/watched={\"k\":\"v1\",\"port\":8080}", dataEvents.poll(5, TimeUnit.SECONDS));
		// The returned map holds string values, so port 8080 comes back as "8080".
		Map<String, String> values = client.addDataListener("/watched", new DataListener() {
			public void dataChanged(String path, byte[] data) {
			}
		});
		assertEquals("v1", values.get("k"));
		String port = values.get("port");
		assertEquals("8080", port);

		// Once both listeners are removed, neither the delete nor the setData may reach the
		// queues, and both polls must time out with null.
		client.removeChildListener("/watched", childListener);
		client.removeDataListener("/watched", dataListener);
		client.delete("/watched/y");
		client.setData("/watched", ImmutableMap.<String, Object>of("k", "v2"));
		assertNull(childEvents.poll(1, TimeUnit.SECONDS));
		assertNull(dataEvents.poll(100, TimeUnit.MILLISECONDS));
	}

	@Test
	public void stateChangesAreReported() throws Exception {
		final BlockingQueue<Integer> states = new LinkedBlockingQueue<Integer>();
		StateListener listener = new StateListener() {
			public void stateChanged(int state) {
				states.add(state);
			}
		};
		client.addStateListener(listener);
		assertTrue(client.isConnected());
		// Stopping the server must produce DISCONNECTED, and restarting it RECONNECTED, within 20
		// s each.
		server.stop();
		Integer state = states.poll(20, TimeUnit.SECONDS);
		// the start's CONNECTED may reach a listener added right after it
		if (state == StateListener.CONNECTED) {
			state = states.poll(20, TimeUnit.SECONDS);
		}
		assertEquals(Integer.valueOf(StateListener.DISCONNECTED), state);
		server.restart();
		assertEquals(Integer.valueOf(StateListener.RECONNECTED), states.poll(20, TimeUnit.SECONDS));
		client.removeStateListener(listener);
		// After close, isConnected reports false.
		client.close();
		assertFalse(client.isConnected());
	}

	/**
	 * Returns a sorted copy, because the tests don't rely on the order in which the server lists
	 * children.
	 */
	private static List<String> sorted(List<String> list) {
		String[] array = list.toArray(new String[0]);
		Arrays.sort(array);
		return Arrays.asList(array);
	}
}
