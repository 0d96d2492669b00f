/*
 * Wraps one Curator client for a ZooKeeper address. The constructor connects and blocks for up to
 * ten seconds, and node data is a JSON map stored as UTF-8. Child and data listeners are kept per
 * path in concurrent maps, each paired with a NodeWatcher that re-arms its one-shot watch after
 * every event until it is unwatched. State listeners are mapped to Curator connection-state
 * listeners so they can be removed later. Reads of a missing node give empty results; other
 * ZooKeeper errors are rethrown as runtime exceptions.
 */
package com.pelbetix.touda.zookeeper.curator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;
import com.google.common.collect.Maps;
import com.pelbetix.touda.common.exception.ToudaRuntimeException;
import com.pelbetix.touda.zookeeper.ChildListener;
import com.pelbetix.touda.zookeeper.DataListener;
import com.pelbetix.touda.zookeeper.StateListener;
import com.pelbetix.touda.zookeeper.ZookeeperClient;
import com.pelbetix.touda.zookeeper.support.ZookeeperFactory;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZookeeperClient on Curator.
 */
public class CuratorZookeeperClient implements ZookeeperClient {
	private static final Logger logger = LoggerFactory.getLogger(CuratorZookeeperClient.class);

	/**
	 * Serves as Curator's connection timeout and as the constructor's wait, so a failed connect is
	 * reported after about 10 seconds.
	 */
	private static final int CONNECT_TIMEOUT_MS = 10000;

	private final CuratorFramework client;

	/**
	 * Path, then listener, then its watcher; removal needs that same watcher back in order to
	 * silence it.
	 */
	private final ConcurrentMap<String, ConcurrentMap<ChildListener, NodeWatcher>> childListeners = Maps.newConcurrentMap();

	private final ConcurrentMap<String, ConcurrentMap<DataListener, NodeWatcher>> dataListeners = Maps.newConcurrentMap();

	private final ConcurrentMap<StateListener, ConnectionStateListener> stateListeners = Maps.newConcurrentMap();

	public CuratorZookeeperClient(String address) {
		// Retries an operation 3 times, 1000 ms apart; the session expires after 60000 ms without
		// contact.
		client = CuratorFrameworkFactory.builder().connectString(address).retryPolicy(new RetryNTimes(3, 1000))
				.connectionTimeoutMs(CONNECT_TIMEOUT_MS).sessionTimeoutMs(60000).build();
		client.start();
		try {
			// If no connection comes within the timeout, the started client is closed before
			// throwing, so none is left running.
			if (!client.blockUntilConnected(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
				client.close();
				throw new IllegalStateException("Can not connect zookeeper, address:" + address);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
			client.close();
			throw new IllegalStateException("Interrupted connecting zookeeper, address:" + address, e);
		}
	}

	@Override
	public void create(String path, boolean ephemeral) {
		create(path, ephemeral, null);
	}

	/**
	 * A node that already exists is left as it is.
	 */
	@Override
	public void create(String path, boolean ephemeral, Map<String, Object> urlMap) {
		try {
			// Checking first keeps an existing node's data and mode; the NodeExistsException catch
			// still covers a node created between the check and the create.
			if (client.checkExists().forPath(path) != null) {
				return;
			}
			byte[] data = urlMap == null ? new byte[0] : toBytes(urlMap);
			// Missing parent nodes are created too, so a deep path needs no setup beforehand.
			client.create().creatingParentsIfNeeded()
					.withMode(ephemeral ? CreateMode.EPHEMERAL : CreateMode.PERSISTENT).forPath(path, data);
		} catch (KeeperException.NodeExistsException e) {
			logger.debug("zk node {} exists", path);
		} catch (Exception e) {
			throw new ToudaRuntimeException("create zk node " + path + " error", e);
		}
	}

	@Override
	public void delete(String path) {
		try {
			// A node that is already gone is not an error; any other failure, such as a node that
			// still has children, is rethrown.
			client.delete().forPath(path);
		} catch (KeeperException.NoNodeException e) {
			logger.debug("zk node {} not exists", path);
		} catch (Exception e) {
			throw new ToudaRuntimeException("delete zk node " + path + " error", e);
		}
	}

	@Override
	public List<String> getChildren(String path) {
		try {
			return client.getChildren().forPath(path);
		} catch (KeeperException.NoNodeException e) {
			return Collections.emptyList();
		} catch (Exception e) {
			throw new ToudaRuntimeException("get children of " + path + " error", e);
		}
	}

	@Override
	public List<String> addChildListener(String path, ChildListener listener) {
		NodeWatcher watcher = new NodeWatcher(path, listener, null);
		listeners(childListeners, path).put(listener, watcher);
		// Returns the current children, read with the watch set; a missing path gives an empty
		// list and a watch for its creation instead.
		return watcher.watchChildren();
	}

	@Override
	public void removeChildListener(String path, ChildListener listener) {
		// The pending ZooKeeper watch stays set; unwatch clears the listeners, so its next event
		// calls nothing and sets no new watch.
		NodeWatcher watcher = listeners(childListeners, path).remove(listener);
		if (watcher != null) {
			watcher.unwatch();
		}
	}

	@Override
	public Map<String, String> addDataListener(String path, DataListener listener) {
		NodeWatcher watcher = new NodeWatcher(path, null, listener);
		listeners(dataListeners, path).put(listener, watcher);
		// Reads the current data with the watch set; a missing node gives zero-length data and a
		// watch for its creation.
		Map<String, Object> data = ZookeeperFactory.getInstance().parseToMap(watcher.watchData());
		// Values as text: numbers and booleans as written, a nested object or array as its JSON.
		Map<String, String> values = Maps.newHashMap();
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			Object value = entry.getValue();
			values.put(entry.getKey(), value == null || value instanceof String ? (String) value : JSON.toJSONString(value));
		}
		return values;
	}

	@Override
	public void removeDataListener(String path, DataListener listener) {
		NodeWatcher watcher = listeners(dataListeners, path).remove(listener);
		if (watcher != null) {
			watcher.unwatch();
		}
	}

	@Override
	public void addStateListener(final StateListener listener) {
		ConnectionStateListener stateListener = new ConnectionStateListener() {
			@Override
			public void stateChanged(CuratorFramework curator, ConnectionState state) {
				// SUSPENDED and LOST both map to disconnected; other states, such as READ_ONLY,
				// are not passed on.
				if (state == ConnectionState.SUSPENDED || state == ConnectionState.LOST) {
					listener.stateChanged(StateListener.DISCONNECTED);
				} else if (state == ConnectionState.CONNECTED) {
					listener.stateChanged(StateListener.CONNECTED);
				} else if (state == ConnectionState.RECONNECTED) {
					listener.stateChanged(StateListener.RECONNECTED);
				}
			}
		};
		stateListeners.put(listener, stateListener);
		client.getConnectionStateListenable().addListener(stateListener);
	}

	@Override
	public void removeStateListener(StateListener listener) {
		ConnectionStateListener stateListener = stateListeners.remove(listener);
		if (stateListener != null) {
			client.getConnectionStateListenable().removeListener(stateListener);
		}
	}

	@Override
	public boolean isConnected() {
		return client.getZookeeperClient().isConnected();
	}

	@Override
	public void close() {
		client.close();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getData(String path) {
		try {
			// The shared factory parses the stored bytes into a map; a missing node gives an empty
			// mutable map.
			return ZookeeperFactory.getInstance().parseToMap(client.getData().forPath(path));
		} catch (KeeperException.NoNodeException e) {
			return Maps.newHashMap();
		} catch (Exception e) {
			throw new ToudaRuntimeException("get data of " + path + " error", e);
		}
	}

	@Override
	public <T> T getData(String nodePath, String key, Class<T> clazz) {
		// Looks up one key in the node's map and converts it to the requested type with fastjson;
		// a missing node or key passes null to the conversion.
		return TypeUtils.castToJavaBean(getData(nodePath).get(key), clazz);
	}

	@Override
	public void setData(String path, Map<String, Object> obj) {
		try {
			// Overwrites the whole node's data whatever its version; a missing node fails and is
			// rethrown.
			client.setData().forPath(path, toBytes(obj));
		} catch (Exception e) {
			throw new ToudaRuntimeException("set data of " + path + " error", e);
		}
	}

	private static byte[] toBytes(Map<String, Object> map) {
		return JSON.toJSONString(map).getBytes(StandardCharsets.UTF_8);
	}

	private static <L> ConcurrentMap<L, NodeWatcher> listeners(ConcurrentMap<String, ConcurrentMap<L, NodeWatcher>> map,
			String path) {
		// Creates the per-path map atomically on first use, so concurrent adds for one path share
		// one map.
		return map.computeIfAbsent(path, key -> Maps.<L, NodeWatcher>newConcurrentMap());
	}

	/**
	 * One-shot ZooKeeper watch set again after every event, until unwatched; a node that does not
	 * exist is watched for its creation.
	 */
	private class NodeWatcher implements CuratorWatcher {
		private final String path;
		/**
		 * Volatile, so that an unwatch on one thread is seen by process on Curator's event thread.
		 */
		private volatile ChildListener childListener;
		private volatile DataListener dataListener;

		NodeWatcher(String path, ChildListener childListener, DataListener dataListener) {
			this.path = path;
			this.childListener = childListener;
			this.dataListener = dataListener;
		}

		void unwatch() {
			childListener = null;
			dataListener = null;
		}

		List<String> watchChildren() {
			try {
				return client.getChildren().usingWatcher(this).forPath(path);
			} catch (KeeperException.NoNodeException e) {
				watchExists();
				return Collections.emptyList();
			} catch (Exception e) {
				throw new ToudaRuntimeException("watch children of " + path + " error", e);
			}
		}

		byte[] watchData() {
			try {
				return client.getData().usingWatcher(this).forPath(path);
			} catch (KeeperException.NoNodeException e) {
				watchExists();
				return new byte[0];
			} catch (Exception e) {
				throw new ToudaRuntimeException("watch data of " + path + " error", e);
			}
		}

		/**
		 * An exists watch fires when the node is created; process then reads again, setting a
		 * children or data watch.
		 */
		private void watchExists() {
			try {
				client.checkExists().usingWatcher(this).forPath(path);
			} catch (Exception e) {
				throw new ToudaRuntimeException("watch " + path + " error", e);
			}
		}

		@Override
		public void process(WatchedEvent event) {
			// Type None events concern the connection, not the node, so they are ignored.
			if (event.getType() == Watcher.Event.EventType.None) {
				return;
			}
			// Each listener is read once into a local, so a concurrent unwatch cannot null it
			// between the check and the call; when both are null, no watch is set again and
			// watching ends.
			ChildListener children = childListener;
			DataListener data = dataListener;
			if (children != null) {
				// Reading again re-arms the watch and hands the listener the children as they are
				// at that read.
				children.childChanged(path, watchChildren());
			} else if (data != null) {
				data.dataChanged(path, watchData());
			}
		}
	}
}
