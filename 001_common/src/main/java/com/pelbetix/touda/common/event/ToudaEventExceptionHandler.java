/*
 * Guava event bus handler that logs the failing subscriber, its method and the event at error
 * level; the exception goes last so SLF4J logs its stack trace.
 */
package com.pelbetix.touda.common.event;

import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs an exception thrown by a subscriber, with the subscriber and the event.
 */
public class ToudaEventExceptionHandler implements SubscriberExceptionHandler {
	private static final Logger logger = LoggerFactory.getLogger(ToudaEventExceptionHandler.class);

	@Override
	public void handleException(Throwable exception, SubscriberExceptionContext context) {
		logger.error("Event subscriber error: subscriber={},method={},event={}", context.getSubscriber(),
				context.getSubscriberMethod(), context.getEvent(), exception);
	}
}
