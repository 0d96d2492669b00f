/*
 * Subscriber for Guava's DeadEvent, which an event bus posts when an event has no subscriber. It
 * logs the source bus as JSON and the undelivered event at error level.
 */
package com.pelbetix.touda.common.event;

import com.alibaba.fastjson.JSON;
import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeadEventHandler {
	private static final Logger logger = LoggerFactory.getLogger(DeadEventHandler.class);

	@Subscribe
	public void listen(DeadEvent event) {
		logger.error("Could not dispatch: eventsource={},event={}", JSON.toJSONString(event.getSource()),
				event.getEvent());
	}

}
