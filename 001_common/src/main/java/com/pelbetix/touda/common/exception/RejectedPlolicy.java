/*
 * Rejection handler for a ThreadPoolExecutor that drops the rejected task without running it or
 * throwing. It only increments a counter and logs, and rejected() reports how many tasks have been
 * discarded so far.
 */
package com.pelbetix.touda.common.exception;

import com.pelbetix.touda.common.util.CounterMetric;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RejectedPlolicy implements RejectedExecutionHandler {
	private final CounterMetric reject = new CounterMetric();

	private static final Logger log = LoggerFactory.getLogger(RejectedPlolicy.class);

	public long rejected() {
		return this.reject.count();
	}

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		this.reject.inc();
		log.info(RejectedPlolicy.class.getName() + " method: rejectedExecution().");
	}
}
