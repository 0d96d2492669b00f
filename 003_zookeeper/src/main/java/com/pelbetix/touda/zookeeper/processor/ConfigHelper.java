/*
 * Loads the app's config node from zookeeper into the shared Properties of ConfigUtils and keeps
 * them up to date. init reads the address property, connects, registers a data listener on
 * /touda/config/ plus the app id, and applies the node's current map. Each later change is parsed
 * by ZookeeperFactory and applied the same way. apply records every key it wrote in loadedKeys, so
 * a key that disappears from the node is removed again. Keys set by other code are removed only if
 * the node once held them. Nothing happens until init is called.
 */
package com.pelbetix.touda.zookeeper.processor;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.pelbetix.touda.common.util.ConfigUtils;
import com.pelbetix.touda.zookeeper.DataListener;
import com.pelbetix.touda.zookeeper.ZookeeperClient;
import com.pelbetix.touda.zookeeper.support.ZookeeperFactory;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the application's config node from zookeeper into ConfigUtils' properties and keeps them
 * current.
 */
public class ConfigHelper {
	private static final Logger logger = LoggerFactory.getLogger(ConfigHelper.class);

	public static final String ZOOKEEPER_ADDRESS = "touda.zookeeper.address";

	public static final String CONFIG_PATH = "/touda/config/";

	private static final ConfigHelper INSTANCE = new ConfigHelper();

	/** keys this helper put into the properties, removed again when the node drops them */
	private final Set<Object> loadedKeys = Sets.newConcurrentHashSet();

	private ConfigHelper() {
	}

	public static ConfigHelper getInstance() {
		return INSTANCE;
	}

	public void init() {
		String address = ConfigUtils.getProperty(ZOOKEEPER_ADDRESS);
		// A missing or empty address skips zookeeper entirely and leaves the properties untouched.
		if (Strings.isNullOrEmpty(address)) {
			logger.warn("{} is not set, no config loaded from zookeeper", ZOOKEEPER_ADDRESS);
			return;
		}
		ZookeeperClient zkClient = ZookeeperFactory.getInstance().initZkClient(address);
		String path = CONFIG_PATH + ConfigUtils.getProperty("touda.app.id");
		// addDataListener returns the node's current content, which is applied right below. Each
		// later change reaches apply through this listener.
		Map<String, String> config = zkClient.addDataListener(path, new DataListener() {
			@Override
			public void dataChanged(String path, byte[] data) {
				apply(ZookeeperFactory.getInstance().parseToMap(data));
			}
		});
		apply(config);
		logger.info("config loaded from zookeeper {}{}: {}", address, path, config.keySet());
	}

	/**
	 * Synchronized so the initial apply and listener callbacks can't interleave their remove and
	 * add passes. Example: loadedKeys {db.url, pool} and a new node {db.url=jdbc:b} remove pool
	 * and overwrite db.url.
	 */
	private synchronized void apply(Map<?, ?> config) {
		Properties properties = ConfigUtils.getProperties();
		// Removing from loadedKeys inside this loop works because Guava's concurrent set iterates
		// without throwing on concurrent modification.
		for (Object key : loadedKeys) {
			if (!config.containsKey(key)) {
				properties.remove(key);
				loadedKeys.remove(key);
			}
		}
		for (Map.Entry<?, ?> entry : config.entrySet()) {
			// Keys and values are stringified, so a stored number 5 becomes "5".
			properties.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			loadedKeys.add(entry.getKey());
		}
	}
}
