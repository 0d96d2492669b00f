/*
 * Builds and indexes ServiceConfig objects. init must run after setMap: it registers two built-in
 * subscribe configs, then one config per map entry, where the key is the alias and the value is
 * the config string. configMap is keyed by alias, and serviceNameMap maps each full name back to
 * its alias so callers holding a name&version key can find the config.
 */
package com.pelbetix.touda.common;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 服务配置管理
 */
public class ServiceConfigManager {

	private Map<String, String> map;

	private Map<String, ServiceConfig> configMap = Maps.newConcurrentMap();
	
	private Map<String, String> serviceNameMap = Maps.newConcurrentMap();

	
	/**
	 * @return the map
	 */
	public Map<String, String> getMap() {
		return map;
	}

	/**
	 * @param map
	 *            the map to set
	 */
	public void setMap(Map<String, String> map) {
		this.map = map;
	}

	public void init() {
		ServiceConfig config = new ServiceConfig("com.pelbetix.touda.governor.servicecustom.J_RSY_001_0001",Version.DefaultVersion);
		config.setAliasName("ServiceSubscribe");
		config.setLoadType(1);
		configMap.put(config.getAliasName(), config);
		serviceNameMap.put(config.getFullName(), config.getAliasName());
		
		config = new ServiceConfig("com.pelbetix.touda.governor.servicecustom.J_RSY_001_0002",Version.DefaultVersion);
		config.setAliasName("ServiceRegistry");
		config.setLoadType(1);
		configMap.put(config.getAliasName(), config);
		serviceNameMap.put(config.getFullName(), config.getAliasName());
		
		// The two built-in entries are added even without a map; a map entry under the alias
		// ServiceSubscribe or ServiceRegistry replaces the built-in one.
		if (map == null || map.size() < 1) {
			return;
		}
		for (Map.Entry<String, String> entry : map.entrySet()) {
			ServiceConfig config1 = new ServiceConfig(entry.getKey(), entry.getValue());
			configMap.put(entry.getKey(), config1);
			serviceNameMap.put(config1.getFullName(), config1.getAliasName());
		}
	}

	public ServiceConfig getConfig(String key) {
		return configMap.get(key);
	}
	
	public String getServiceAliasName(String serviceKey) {
		return this.serviceNameMap.get(serviceKey);
	}
	
	/**
	 * The stored key need not equal the config's alias; the reverse index still records
	 * getAliasName, so getServiceAliasName returns the alias, not this key.
	 */
	public void addServiceConfig(String key, ServiceConfig config) {
		this.configMap.put(key, config);
		this.serviceNameMap.put(config.getFullName(), config.getAliasName());
	}

	/**
	 * @return the configMap
	 */
	public Map<String, ServiceConfig> getConfigMap() {
		return configMap;
	}

}
