/*
 * Holds the route data for one RPC service as string maps: customer settings, service settings, a
 * provider list, a route flag and route settings. Besides getters and setters, it derives a
 * provider URL list and flattened parameter maps from the T_-prefixed keys of these maps. The
 * derived maps also take extra key=value pairs packed into the service's T_extendAttribute string.
 */
package com.pelbetix.touda.common.vo;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelbetix.touda.common.URL;

import java.util.List;
import java.util.Map;

public class ServiceProvidersList {
	
	private Map<String,String> customerInfo;
	
	private Map<String,String> serviceInfo;
	
	
	/**
	 * One map per provider; getServiceURLList reads only its T_url entry.
	 */
	private List<Map<String,String>> providerList;
	
	private String routeFlag;
	
	private Map<String,String> routeInfo;
	
	
	public List<Map<String,String>> getProviderList() {
		return providerList;
	}
	
	public void setProviderList(List<Map<String,String>> providerList) {
		this.providerList = providerList;
	}
     
	/**
	 * Providers whose T_url is null or empty are skipped, so the list can be shorter than
	 * providerList.
	 */
	public List<URL> getServiceURLList(){
		List<URL> list = Lists.newArrayList();
		for(Map<String,String> map : providerList){
			String url = map.get("T_url");
			if(!Strings.isNullOrEmpty(url)){
				list.add(new URL(url));
			}
		}
		return list;
	}
	
	
	/**
	 * Copies selected service settings, renaming T_cacheKey to cacheKey and T_cacheExpiretime to
	 * expireTime while keeping the other keys as they are.
	 */
	public Map<String,String> getServiceParamterMap(){
		Map<String,String> map = Maps.newHashMap();
		
		map.put("cacheKey", serviceInfo.get("T_cacheKey"));
		map.put("expireTime", serviceInfo.get("T_cacheExpiretime"));
		
		map.put("T_degradePolicy", serviceInfo.get("T_degradePolicy"));
		map.put("T_degradeValue", serviceInfo.get("T_degradeValue"));
		
		
		map.put("T_balancePolicy", serviceInfo.get("T_balancePolicy"));
		
		
		
		
		
		map.put("T_state", serviceInfo.get("T_state"));
		
		// An extend attribute of "a=1&b=2" adds a→1 and b→2; such pairs overwrite earlier keys
		// with the same name, such as T_state.
		if(!Strings.isNullOrEmpty(serviceInfo.get("T_extendAttribute"))){
			String[] params = serviceInfo.get("T_extendAttribute").split("&");
			if(params != null && params.length > 0){
				for(String s : params){
					String[] paramMap = s.split("=");
					
					// A piece with no "=" is skipped, and so is "a=", because String.split drops
					// the trailing empty part; "a=1=2" keeps only a→1.
					if(paramMap != null && paramMap.length >1){
						map.put(paramMap[0], paramMap[1]);
					}
				}
				
			}
			
		}
		
		
		return map;
	}
	
	
	public Map<String,String> getCustomerMap(){
		Map<String,String> map = Maps.newHashMap();
		
		// Copies the customer's traffic threshold and state under their T_ names.
		map.put("T_trafficThreshold", customerInfo.get("T_trafficThreshold"));
		map.put("T_state", customerInfo.get("T_state"));
		
		// Extra key=value pairs are merged exactly as in getServiceParamterMap.
		if(!Strings.isNullOrEmpty(serviceInfo.get("T_extendAttribute"))){
			String[] params = serviceInfo.get("T_extendAttribute").split("&");
			if(params != null && params.length > 0){
				for(String s : params){
					String[] paramMap = s.split("=");
					if(paramMap != null && paramMap.length >1){
						map.put(paramMap[0], paramMap[1]);
					}
				}
				
			}
			
		}
		
		return map;
	}
	
	
	public Map<String, String> getCustomerInfo() {
		return customerInfo;
	}


	public void setCustomerInfo(Map<String, String> customerInfo) {
		this.customerInfo = customerInfo;
	}


	public Map<String, String> getServiceInfo() {
		return serviceInfo;
	}


	public void setServiceInfo(Map<String, String> serviceInfo) {
		this.serviceInfo = serviceInfo;
	}
	
	
	public String getRouteFlag() {
		return routeFlag;
	}


	public void setRouteFlag(String routeFlag) {
		this.routeFlag = routeFlag;
	}


	public Map<String, String> getRouteInfo() {
		return routeInfo;
	}


	public void setRouteInfo(Map<String, String> routeInfo) {
		this.routeInfo = routeInfo;
	}
	
	


}
