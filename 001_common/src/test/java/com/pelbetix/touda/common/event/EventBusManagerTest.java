/*
 * Exercises the shared event bus singleton. Synchronous posts run subscribers on the posting
 * thread, and after unregistering they no longer reach them. Asynchronous posts run on a thread
 * whose name starts with "EventBus-". The second test captures logback output to check two things:
 * an event with no subscriber is logged once by the dead-event handler, and an exception thrown by
 * a subscriber is logged with its message and the event.
 */
package com.pelbetix.touda.common.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class EventBusManagerTest {

	/**
	 * Subscriber shared by both tests. A String event is recorded with the receiving thread's name
	 * and releases the latch the async test waits on; an Integer event always throws.
	 */
	public static class Listener {
		/**
		 * A copy-on-write list, because asynchronous delivery adds from a bus thread while the
		 * test thread reads.
		 */
		final List<String> seen = new CopyOnWriteArrayList<String>();
		final CountDownLatch latch = new CountDownLatch(1);

		@Subscribe
		public void on(String event) {
			seen.add(Thread.currentThread().getName() + ":" + event);
			latch.countDown();
		}

		@Subscribe
		public void fail(Integer event) {
			throw new IllegalStateException("boom " + event);
		}
	}

	/**
	 * Attaches a started in-memory appender to the logback logger of the given class, so the test
	 * can count and inspect what that class logs.
	 */
	private ListAppender<ILoggingEvent> capture(Class<?> type) {
		ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
		appender.start();
		((Logger) LoggerFactory.getLogger(type)).addAppender(appender);
		return appender;
	}

	@Test
	public void syncAndAsyncDelivery() throws Exception {
		Listener listener = new Listener();
		EventBusManager.INSTANCE.registerProcessor(listener);
		EventBusManager.INSTANCE.postEvent("sync");
		assertEquals(Thread.currentThread().getName() + ":sync", listener.seen.get(0));
		EventBusManager.INSTANCE.unRegisterProcessor(listener);
		EventBusManager.INSTANCE.postEvent("after");
		assertEquals(1, listener.seen.size());

		Listener async = new Listener();
		EventBusManager.INSTANCE.registerAsynProcessor(async);
		EventBusManager.INSTANCE.postAsynEvent("async");
		assertTrue(async.latch.await(5, TimeUnit.SECONDS));
		assertTrue(async.seen.get(0).startsWith("EventBus-"));
		EventBusManager.INSTANCE.unRegisterAsynProcessor(async);
	}

	@Test
	public void deadEventsAndSubscriberErrorsAreLogged() {
		ListAppender<ILoggingEvent> dead = capture(DeadEventHandler.class);
		ListAppender<ILoggingEvent> errors = capture(ToudaEventExceptionHandler.class);
		// Neither Listener method takes a Double, so exactly one dead-event log entry is expected.
		EventBusManager.INSTANCE.postEvent(3.5d);
		assertEquals(1, dead.list.size());

		Listener listener = new Listener();
		EventBusManager.INSTANCE.registerProcessor(listener);
		EventBusManager.INSTANCE.postEvent(7);
		EventBusManager.INSTANCE.unRegisterProcessor(listener);
		assertEquals(1, errors.list.size());
		assertEquals("boom 7", errors.list.get(0).getThrowableProxy().getMessage());
		assertTrue(errors.list.get(0).getFormattedMessage().contains("event=7"));
	}
}
