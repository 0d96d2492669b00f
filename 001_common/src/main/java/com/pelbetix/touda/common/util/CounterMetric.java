/*
 * Thread-safe counter that only goes up; count() reads it.
 */
package com.pelbetix.touda.common.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 计数器
 */
public class CounterMetric {

	private final AtomicLong counter = new AtomicLong();

	public void inc() {
		counter.incrementAndGet();
	}

	public long count() {
		return counter.get();
	}
}
