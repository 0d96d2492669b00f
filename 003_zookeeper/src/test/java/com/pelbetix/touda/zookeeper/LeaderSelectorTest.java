/*
 * Starts two Curator clients against one in-process ZooKeeper server and gives each a
 * LeaderSelector on /touda/leader. It checks that exactly one becomes leader and that closing it
 * hands leadership to the other. Both waits poll every 50 ms against one shared 10-second
 * deadline.
 */
package com.pelbetix.touda.zookeeper;

import static org.junit.Assert.assertTrue;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

public class LeaderSelectorTest {

	@Test
	public void oneLeadsAndTheOtherTakesOver() throws Exception {
		try (TestingServer server = new TestingServer()) {
			CuratorFramework c1 = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
			CuratorFramework c2 = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
			c1.start();
			c2.start();
			LeaderSelector s1 = new LeaderSelector(c1, "/touda/leader");
			LeaderSelector s2 = new LeaderSelector(c2, "/touda/leader");
			long deadline = System.currentTimeMillis() + 10000;
			while (!s1.isLeader() && !s2.isLeader() && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			// XOR fails both when no selector won before the deadline and when both claim
			// leadership.
			assertTrue(s1.isLeader() ^ s2.isLeader());
			LeaderSelector leader = s1.isLeader() ? s1 : s2;
			LeaderSelector follower = leader == s1 ? s2 : s1;
			leader.close();
			// Reuses the first deadline, so the two waits together are bounded by 10 s.
			while (!follower.isLeader() && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			assertTrue(follower.isLeader());
			follower.close();
			c1.close();
			c2.close();
		}
	}
}
