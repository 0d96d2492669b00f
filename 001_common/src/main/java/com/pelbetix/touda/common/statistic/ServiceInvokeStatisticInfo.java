/*
 * Aggregates ServiceInvokeInfo records for one service, role and remote address into counts and
 * timing figures. The process and timeout counts are atomic, while the success count and the
 * timing fields are updated under one lock. Failures are then derived as processed minus successes
 * minus timeouts.
 */
package com.pelbetix.touda.common.statistic;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ServiceInvokeStatisticInfo  {

    /**
     * Static, so one lock serializes timing updates across every instance, not just this one.
     */
    private static final ReentrantLock LOCK          = new ReentrantLock();
    private String                     remotingIp;
    private String             role;
    private String             serviceKey;
    
    private AtomicLong 				   processCount = new AtomicLong();
    private AtomicLong   			   successCount = new AtomicLong();
    private AtomicLong                 timeoutCount = new AtomicLong();
    /**
     * Derived rather than counted: it is recomputed at the end of each addInvokeInfo call.
     */
    private long                       failCount;
    private long                       totalTime;
    private long                       avgTime;
    /**
     * Zero means no success has been seen yet, so a success with elapsed 0 leaves the field open
     * to the next success.
     */
    private long                       minTime;
    private long                       maxTime;
    
    
	public String getRemotingIp() {
		return remotingIp;
	}
	public void setRemotingIp(String remotingIp) {
		this.remotingIp = remotingIp;
	}
	public long getProcessCount() {
		return processCount.get();
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public long getSuccessCount() {
		return successCount.get();
	}
	public long getFailCount() {
		return failCount;
	}
	public void setFailCount(long failCount) {
		this.failCount = failCount;
	}
	public long getTotalTime() {
		return totalTime;
	}
	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}
	public void setProcessCount(AtomicLong processCount) {
		this.processCount = processCount;
	}
	public void setSuccessCount(AtomicLong successCount) {
		this.successCount = successCount;
	}
	public void setTimeoutCount(AtomicLong timeoutCount) {
		this.timeoutCount = timeoutCount;
	}
	public void setAvgTime(long avgTime) {
		this.avgTime = avgTime;
	}
	public long getTimeoutCount() {
		return timeoutCount.get();
	}
	public long getAvgTime() {
		return avgTime;
	}
	public void setAvgTime(int avgTime) {
		this.avgTime = avgTime;
	}
	public long getMinTime() {
		return minTime;
	}
	public String getServiceKey() {
		return serviceKey;
	}
	public void setServiceKey(String serviceKey) {
		this.serviceKey = serviceKey;
	}
	
	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}
	public long getMaxTime() {
		return maxTime;
	}
	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}
	public void addInvokeInfo(ServiceInvokeInfo info){
		processCount.incrementAndGet();
		if(info.isTimeout()){
			timeoutCount.incrementAndGet();
		}
		LOCK.lock();
		try{
			if(info.isSuccess()){
				totalTime += info.getElapsed();
				// Integer division over successes only: elapsed 10 then 25 gives totalTime 35,
				// successCount 2 and avgTime 17.
				avgTime = totalTime/successCount.incrementAndGet();
				maxTime = Math.max(maxTime, info.getElapsed());
				if(minTime == 0){
					minTime = info.getElapsed();
				}else{
					minTime = Math.min(minTime, info.getElapsed());
				}
			}	
		}finally{
			LOCK.unlock();
			// Runs after the lock is released and reads the three counters separately: 5
			// processed, 2 successes and 1 timeout give failCount 2.
			long succ = successCount.get();
			long out = timeoutCount.get();
			long count = processCount.get();
			failCount = count -succ-out;
		}
	}
}
