/*
 * Keeps the current provider list and extra data for each service key in two concurrent maps,
 * shared through the INSTATNCE singleton. resetServiceProviders re-runs routing for every known
 * service. It resolves each key to an alias through the ServiceConfigManager bean, takes that
 * config's route-filtered list, stores it back here and hands it to BalanceManager.
 */
package com.pelbetix.touda.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelbetix.touda.common.loadbalance.BalanceManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务提供方列表管理
 */
public class ServiceProvidersManager {
	private static final Logger logger = LoggerFactory.getLogger(ServiceProvidersManager.class);
	public static final ServiceProvidersManager INSTATNCE = new ServiceProvidersManager();
	private ConcurrentMap<String, List<URL>> map;
	private ConcurrentMap<String, Map<String, Object>> dataMap;
	
	private ServiceProvidersManager(){
		map = Maps.newConcurrentMap();
		dataMap = Maps.newConcurrentMap();
	}
	
	public void reset(){
		this.map.clear();
		this.dataMap.clear();
	}
	
	@Deprecated
	public void addServiceProvider(String serviceKey,URL url){
		// putIfAbsent handles two threads adding the first URL at once: the losing thread adopts
		// the winner's list, and the copy-on-write list lets adds run alongside readers.
		List<URL> list = map.get(serviceKey);
		if(list == null){
			list = Lists.newCopyOnWriteArrayList();
			List<URL> old = map.putIfAbsent(serviceKey, list);
			if(old != null){
				list = old;
			}
		}
		list.add(url);
	}
	
	public void resetServiceProvider(String serviceKey){
		this.map.remove(serviceKey);
	}
	
	public void setServiceProviders(String serviceKey,List<URL> list){
		logger.info("setServiceProvider for {} : {} ",serviceKey,list);
		this.map.put(serviceKey, list); 
	}
	
	public List<URL> getProviders(String serviceKey){
		return this.map.get(serviceKey);
	}
	
	public void setServiceData(String serviceKey,Map<String, Object> map) {
		this.dataMap.put(serviceKey, map);
	}
	
	public Map<String, Object> getServiceData(String serviceKey) {
		return this.dataMap.get(serviceKey);
	}
	
	/**
	 * 按路由规则重新计算map中各服务(RSY服务除外)的提供方列表，并同步到负载均衡
	 */
	public void resetServiceProviders() {
		//服务列表不为空时才处理
		if(!map.isEmpty()) {
			ServiceConfigManager configManager = (ServiceConfigManager) SpringContainer.INSTANCE.getSpringContext().getBean("serviceConfigManager");
			for(Map.Entry<String, List<URL>> entry : map.entrySet()) {
				// Keys containing "RSY", and keys with no alias in ServiceConfigManager, keep
				// their current list.
				if(entry.getKey().indexOf("RSY") != -1 || configManager.getServiceAliasName(entry.getKey()) == null){
					continue;
				}else {
					// Replacing values while iterating is allowed for a concurrent map; getUrlList
					// is called once for each of the two updates, so routing runs twice per
					// service.
					map.put(entry.getKey(), configManager.getConfig(configManager.getServiceAliasName(entry.getKey())).getUrlList());
					BalanceManager.INSTATNCE.addServerList(entry.getKey(), configManager.getConfig(configManager.getServiceAliasName(entry.getKey())).getUrlList());
				}
				
			}
		}
	}
	
}
