package com.pelbetix.touda.common.loadbalance.manager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Call statistics of one server.
 */
public class ServerStats {

	/** successive connection failures that trip the circuit */
	private static final int CIRCUIT_TRIP_THRESHOLD = 3;

	/** how long a tripped circuit stays open after the last failure */
	private static final long CIRCUIT_BLACKOUT_MILLIS = 10000;

	private final AtomicInteger activeRequestsCount = new AtomicInteger();
	private final AtomicInteger successiveConnectionFailureCount = new AtomicInteger();
	private final AtomicLong totalResponseTime = new AtomicLong();
	private final AtomicLong responseCount = new AtomicLong();
	private volatile long lastConnectionFailedTimestamp;

	public int getActiveRequestsCount() {
		return activeRequestsCount.get();
	}

	public void incrementActiveRequestsCount() {
		activeRequestsCount.incrementAndGet();
	}

	/**
	 * An answered or failed call ends one active request; the count never goes below zero.
	 */
	public void decrementActiveRequestsCount() {
		activeRequestsCount.updateAndGet(count -> Math.max(count - 1, 0));
	}

	public int getSuccessiveConnectionFailureCount() {
		return successiveConnectionFailureCount.get();
	}

	public void incrementSuccessiveConnectionFailureCount() {
		lastConnectionFailedTimestamp = System.currentTimeMillis();
		successiveConnectionFailureCount.incrementAndGet();
		decrementActiveRequestsCount();
	}

	/**
	 * A response ends a run of connection failures.
	 */
	public void noteResponseTime(long responseTime) {
		totalResponseTime.addAndGet(responseTime);
		responseCount.incrementAndGet();
		successiveConnectionFailureCount.set(0);
	}

	public long getResponseCount() {
		return responseCount.get();
	}

	public double getResponseTimeAvg() {
		long count = responseCount.get();
		return count == 0 ? 0 : (double) totalResponseTime.get() / count;
	}

	public boolean isCircuitBreakerTripped() {
		return successiveConnectionFailureCount.get() >= CIRCUIT_TRIP_THRESHOLD
				&& System.currentTimeMillis() < lastConnectionFailedTimestamp + CIRCUIT_BLACKOUT_MILLIS;
	}
}
