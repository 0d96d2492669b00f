/*
 * Carries the facts of one service call for ServicesStatisticManager and
 * ServiceInvokeStatisticInfo to aggregate.
 */
package com.pelbetix.touda.common.statistic;

public class ServiceInvokeInfo {
	private String	deviceIp; 
    private String serviceKey;
    /**
     * A null value is grouped under the empty string.
     */
    private String remotingIp;
    /**
     * Only calls with this set add their elapsed time to the timing figures.
     */
    private boolean isSuccess;
    /**
     * Timeouts are counted separately and subtracted when failures are derived.
     */
    private boolean isTimeout;
    /**
     * When set, the call is counted only per serviceKey and role, and no other field is read.
     */
    private boolean isFromRedis;
    private long elapsed;
    private String role;
    
	public String getRemotingIp() {
		return remotingIp;
	}
	public void setRemotingIp(String remotingIp) {
		this.remotingIp = remotingIp;
	}
	public boolean isSuccess() {
		return isSuccess;
	}
	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
	public long getElapsed() {
		return elapsed;
	}
	public void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}
	public String getDeviceIp() {
		return deviceIp;
	}
	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public String getServiceKey() {
		return serviceKey;
	}
	public void setServiceKey(String serviceKey) {
		this.serviceKey = serviceKey;
	}
	public boolean isTimeout() {
		return isTimeout;
	}
	public void setTimeout(boolean isTimeout) {
		this.isTimeout = isTimeout;
	}
	public boolean isFromRedis() {
		return isFromRedis;
	}
	public void setFromRedis(boolean isFromRedis) {
		this.isFromRedis = isFromRedis;
	}
	
}
