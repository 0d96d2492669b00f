/*
 * Holds one return code and a thread-safe count of how often it was seen; addStatisticSum bumps
 * the count atomically, and setStatisticSum swaps in a different counter object.
 */
package com.pelbetix.touda.common.statistic;

import java.util.concurrent.atomic.AtomicInteger;

public class ReturnCodeStatisticInfo {
	private String	returnCode;
	private AtomicInteger  statisticSum = new AtomicInteger();
	
	public String getReturnCode() {
		return returnCode;
	}
	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}
	public AtomicInteger getStatisticSum() {
		return statisticSum;
	}
	public void setStatisticSum(AtomicInteger statisticSum) {
		this.statisticSum = statisticSum;

	}
	public void addStatisticSum(){
		this.statisticSum.incrementAndGet();
	}
}
