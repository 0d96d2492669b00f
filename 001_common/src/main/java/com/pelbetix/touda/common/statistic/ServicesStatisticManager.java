/*
 * Process-wide singleton that collects ServiceInvokeInfo records into per-service statistics,
 * keyed first by serviceKey joined directly to role and then by remote address. Each call not
 * served from Redis updates two parallel ServiceInvokeStatisticInfo entries: a cumulative one in
 * serviceInfoMap and an incremental one in addInfoMap that clearAddInfoMap discards. Calls served
 * from Redis only bump a counter in redisCountMap. The getters hand out the live maps.
 */
package com.pelbetix.touda.common.statistic;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * <p>SOA服务调用统计</p>
 */
public class ServicesStatisticManager {
	public static  ServicesStatisticManager INSTANCE = new ServicesStatisticManager();
	
	private ServicesStatisticManager(){
		
	}
	
	//从缓存中取数据  计数
	private final ConcurrentMap<String, AtomicInteger> redisCountMap = Maps.newConcurrentMap();
	
    /**
     * Holds incremental figures since the last clearAddInfoMap; a cleared key is rebuilt on its
     * next call.
     */
    private final ConcurrentMap<String, Map<String, ServiceInvokeStatisticInfo>> addInfoMap = Maps.newConcurrentMap();
    
    /**
     * Holds cumulative figures; nothing here ever clears them.
     */
    private final ConcurrentMap<String, Map<String,ServiceInvokeStatisticInfo>>  serviceInfoMap = Maps.newConcurrentMap();
    
    /**
     * Synchronized so each check-then-put below, and the clear, run one at a time.
     */
    public synchronized void addServiceInvokeInfo(ServiceInvokeInfo info){
    	if(info.isFromRedis()){
    		if(redisCountMap.get(info.getServiceKey()+info.getRole())==null){
    			redisCountMap.put(info.getServiceKey()+info.getRole(), new AtomicInteger());
    		}
    		// Key example: serviceKey "order" with role "A" is counted under "orderA".
    		redisCountMap.get(info.getServiceKey()+info.getRole()).incrementAndGet();
    		return;
    	}
    	// A call with no remoting IP is kept under "", as the maps take no null key.
    	String remotingIp = info.getRemotingIp() == null ? "" : info.getRemotingIp();
    	Map<String, ServiceInvokeStatisticInfo> map = serviceInfoMap.get(info.getServiceKey()+info.getRole());
    	Map<String, ServiceInvokeStatisticInfo> incrementMap = addInfoMap.get(info.getServiceKey()+info.getRole());
    	if(map==null){
    		map = Maps.newConcurrentMap();
    		serviceInfoMap.put(info.getServiceKey()+info.getRole(), map);
    		ServiceInvokeStatisticInfo server = new ServiceInvokeStatisticInfo();
    		server.setServiceKey(info.getServiceKey());
    		server.setRemotingIp(info.getRemotingIp());
    		server.setRole(info.getRole());
    		map.put(remotingIp, server);
    	}
    	if(incrementMap==null){
    		incrementMap = Maps.newConcurrentMap();
    		addInfoMap.put(info.getServiceKey()+info.getRole(), incrementMap);
    		// A null address is not seeded here; the lookup further down then creates its entry
    		// under the empty string.
    		if(info.getRemotingIp() != null){
    			ServiceInvokeStatisticInfo server = new ServiceInvokeStatisticInfo();
	    		server.setServiceKey(info.getServiceKey());
	    		server.setRemotingIp(info.getRemotingIp());
	    		server.setRole(info.getRole());
	    		incrementMap.put(info.getRemotingIp(), server);
    		}
    	}
    	ServiceInvokeStatisticInfo statisticInfo = map.get(remotingIp);
    	if(statisticInfo == null){
    		statisticInfo = new ServiceInvokeStatisticInfo();
    		statisticInfo.setServiceKey(info.getServiceKey());
    		statisticInfo.setRemotingIp(info.getRemotingIp());
    		statisticInfo.setRole(info.getRole());
    		map.put(remotingIp, statisticInfo);
    	}
    	// The same record feeds both the cumulative and the incremental entry, so both show
    	// identical counts until a clear.
    	statisticInfo.addInvokeInfo(info);
    	ServiceInvokeStatisticInfo incrementInfo = incrementMap.get(remotingIp);
    	if(incrementInfo == null){
    		incrementInfo = new ServiceInvokeStatisticInfo();
    		incrementInfo.setServiceKey(info.getServiceKey());
    		incrementInfo.setRemotingIp(info.getRemotingIp());
    		incrementInfo.setRole(info.getRole());
    		incrementMap.put(remotingIp, incrementInfo);
    	}
    	incrementInfo.addInvokeInfo(info);
    }

	public ConcurrentMap<String, AtomicInteger> getRedisCountMap() {
		return redisCountMap;
	}

	public ConcurrentMap<String, Map<String, ServiceInvokeStatisticInfo>> getServiceInfoMap() {
		return serviceInfoMap;
	}

	public ConcurrentMap<String, Map<String, ServiceInvokeStatisticInfo>> getAddInfoMap() {
		return addInfoMap;
	}
    /**
     * 清除数据
     */
    public synchronized void clearAddInfoMap() {
        // Removes whole per-service maps, so the next call for a service starts its incremental
        // figures from zero.
        if (!addInfoMap.isEmpty()) {
        	 addInfoMap.clear();
        }
    }

}
