/*
 * Mutable holder for circuit-breaker data: a key, a group key, a thread key, a parameter detail
 * string, a state and a shared state, each a String with a plain getter and setter.
 */
package com.pelbetix.touda.common.vo;

public class BreakerInfo {
	/**
	 * String codes for an open and a closed breaker; nothing in this class checks that state or
	 * shareState holds one of them.
	 */
	public static final String STATE_OPEN = "1";
	public static final String STATE_CLOSE = "0";
	/**
	 * Every field starts as null and is set only through its setter.
	 */
	private String breakerKey;
	private String breakerGroupKey;
	private String breakerThreadKey;
	private String breakerParamsDetail;
	private String state;
	private String shareState;
	
	public String getBreakerKey() {
		return breakerKey;
	}
	public void setBreakerKey(String breakerKey) {
		this.breakerKey = breakerKey;
	}
	public String getBreakerGroupKey() {
		return breakerGroupKey;
	}
	public void setBreakerGroupKey(String breakerGroupKey) {
		this.breakerGroupKey = breakerGroupKey;
	}
	public String getBreakerThreadKey() {
		return breakerThreadKey;
	}
	public void setBreakerThreadKey(String breakerThreadKey) {
		this.breakerThreadKey = breakerThreadKey;
	}
	public String getBreakerParamsDetail() {
		return breakerParamsDetail;
	}
	public void setBreakerParamsDetail(String breakerParamsDetail) {
		this.breakerParamsDetail = breakerParamsDetail;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getShareState() {
		return shareState;
	}
	public void setShareState(String shareState) {
		this.shareState = shareState;
	}
	@Override
	public String toString() {
		// Lists every field except breakerParamsDetail.
		return "BreakerInfo [breakerKey=" + breakerKey + ", breakerGroupKey=" + breakerGroupKey + ", breakerThreadKey="
				+ breakerThreadKey + ", state=" + state + ", shareState=" + shareState + "]";
	}
	
}
