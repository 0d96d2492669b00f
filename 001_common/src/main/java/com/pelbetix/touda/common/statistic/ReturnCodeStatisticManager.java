/*
 * Process-wide singleton that counts ReturnCodeInfo reports per return code in a map that
 * clearAddInfoMap empties.
 */
package com.pelbetix.touda.common.statistic;

import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

public class ReturnCodeStatisticManager {
	public static ReturnCodeStatisticManager INSTANCE = new ReturnCodeStatisticManager();
	
	private ReturnCodeStatisticManager(){
		
	}
	private final ConcurrentMap<String, ReturnCodeStatisticInfo> addInfoMap = Maps.newConcurrentMap();

	/**
	 * Synchronized so the lookup and the insert act as one step. A new code starts at a count of 1
	 * and a known code increments; the second put stores the same object again. A null code
	 * throws, because the map takes no null key.
	 */
	public synchronized void addReturnCodeInfo(ReturnCodeInfo info){
		ReturnCodeStatisticInfo statisticInfo = addInfoMap.get(info.getReturnCode());
		if(statisticInfo == null){
			ReturnCodeStatisticInfo rs = new ReturnCodeStatisticInfo();
			rs.setReturnCode(info.getReturnCode());
			rs.addStatisticSum();
			addInfoMap.put(info.getReturnCode(), rs);
		}else {
			statisticInfo.addStatisticSum();
			addInfoMap.put(info.getReturnCode(), statisticInfo);
		}
	}
	
	public ConcurrentMap<String, ReturnCodeStatisticInfo> getAddInfoMap() {
		return addInfoMap;
	}
	
	  /**
     * 清除数据
     */
    public synchronized void clearAddInfoMap() {
        if (!addInfoMap.isEmpty()) {
        	addInfoMap.clear();

        }
    }
}
