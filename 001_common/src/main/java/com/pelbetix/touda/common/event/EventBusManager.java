/*
 * Holds one shared pair of Guava event buses. The synchronous bus runs subscribers on the posting
 * thread, while the asynchronous bus dispatches through a bounded thread pool sized from
 * configuration. Processors are registered per bus and tracked in a map keyed by class name, so
 * each map keeps at most one instance per class. Both buses share one exception handler and one
 * DeadEventHandler, so an event that no processor subscribes to is logged.
 */
package com.pelbetix.touda.common.event;

import com.google.common.collect.Maps;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.pelbetix.touda.common.util.ConfigUtils;
import com.pelbetix.touda.common.util.ValueUtil;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：事件的派发器
 */
public class EventBusManager {
	private static final Logger logger = LoggerFactory.getLogger(EventBusManager.class);

	public static EventBusManager INSTANCE = new EventBusManager();
	private EventBus asynEventBus;
	private EventBus eventBus;
	private ConcurrentMap<String, Object> processorMap = Maps.newConcurrentMap();
	private ConcurrentMap<String, Object> asynProcessorMap = Maps.newConcurrentMap();
	private ThreadPoolExecutor executorService = null;

	private EventBusManager() {
		ToudaEventExceptionHandler exceptionHandler = new ToudaEventExceptionHandler();
		DeadEventHandler deadEventHandler = new DeadEventHandler();
		// With 10 threads and a queue of 100, the pool keeps 10 core threads and adds threads only
		// after 100 tasks are waiting. It grows to at most 15 threads, and the extra threads exit
		// after 100 ms idle.
		int nThreads = ValueUtil.getPositiveInt(ConfigUtils.getProperty("EventThreadSize"), 10);
		int nQueueSize = ValueUtil.getPositiveInt(ConfigUtils.getProperty("EventQueueSize"), 100);
		int rejectPolicy = ValueUtil.getPositiveInt(ConfigUtils.getProperty("EventrejectPolicy"), 1);
		RejectedExecutionHandler rejectHandler = null;
		// With policy 2, a saturated pool throws RejectedExecutionException. Any other value makes
		// the posting thread run the subscriber itself, which slows the caller down instead of
		// losing the event.
		if (rejectPolicy == 2) {
			rejectHandler = new ThreadPoolExecutor.AbortPolicy();
		} else {
			rejectHandler = new ThreadPoolExecutor.CallerRunsPolicy();
		}
		executorService = new ThreadPoolExecutor(nThreads, nThreads + 5, 100, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(nQueueSize),
				new ThreadFactoryBuilder().setNameFormat("EventBus-%d").build(), rejectHandler);
		this.asynEventBus = new AsyncEventBus(executorService, exceptionHandler);
		this.eventBus = new EventBus(exceptionHandler);
		// The same handler instance sits on both buses, so unmatched events from either bus reach
		// one logger.
		eventBus.register(deadEventHandler);
		asynEventBus.register(deadEventHandler);
	}

	public void registerAsynProcessor(Object object) {
		// If an instance of the same class is already stored, that earlier instance is registered
		// again and the new object never subscribes.
		Object processor = asynProcessorMap.putIfAbsent(object.getClass().toString(), object);
		if (processor == null) {
			processor = object;
		}
		asynEventBus.register(processor);
	}

	public void postAsynEvent(Object object) {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("EventBus:pool={},queue={}", executorService.getPoolSize(),
						executorService.getQueue().size());
			}
			// Anything post throws, such as a rejection under policy 2, is logged here and not
			// passed on to the caller.
			asynEventBus.post(object);
		} catch (Exception e) {
			logger.error("post event error", e);
		}
	}

	public void unRegisterAsynProcessor(Object object) {
		// Guava throws IllegalArgumentException for an object that was never registered, so in
		// that case the map entry is not removed.
		asynEventBus.unregister(object);
		asynProcessorMap.remove(object.getClass().toString());
	}

	public void registerProcessor(Object object) {
		Object processor = processorMap.putIfAbsent(object.getClass().toString(), object);
		if (processor == null) {
			processor = object;
		}
		eventBus.register(processor);
	}

	public void postEvent(Object object) {
		// Subscribers run on the calling thread before post returns. Their exceptions go to the
		// exception handler rather than to this caller.
		eventBus.post(object);
	}

	public void unRegisterProcessor(Object object) {
		eventBus.unregister(object);
		processorMap.remove(object.getClass().toString());
	}
}
