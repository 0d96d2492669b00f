/*
 * Tests the invocation statistics singletons and the rejection policy. Calls are grouped first by
 * service key plus role, then by remote address. Clearing the added-info map leaves the
 * accumulated totals alone, and each return code counts how many times it was added. The second
 * test fills a one-thread pool that has a synchronous queue, so further tasks are rejected.
 */
package com.pelbetix.touda.common.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelbetix.touda.common.exception.RejectedPlolicy;
import com.pelbetix.touda.common.util.Threads;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StatisticManagerTest {

	/**
	 * Builds one consumer call record for a fixed service and address; only the outcome and the
	 * elapsed time vary.
	 */
	private ServiceInvokeInfo call(boolean success, long elapsed) {
		ServiceInvokeInfo info = new ServiceInvokeInfo();
		info.setServiceKey("stat&1.0.0");
		info.setRemotingIp("127.0.0.1:80");
		info.setRole("consumer");
		info.setSuccess(success);
		info.setElapsed(elapsed);
		return info;
	}

	@Test
	public void countsCallsAndReturnCodes() {
		ServicesStatisticManager.INSTANCE.addServiceInvokeInfo(call(true, 10));
		ServicesStatisticManager.INSTANCE.addServiceInvokeInfo(call(true, 25));
		ServicesStatisticManager.INSTANCE.addServiceInvokeInfo(call(false, 99));
		ServiceInvokeStatisticInfo info = ServicesStatisticManager.INSTANCE.getServiceInfoMap()
				.get("stat&1.0.0consumer").get("127.0.0.1:80");
		assertEquals(3, info.getProcessCount());
		assertEquals(1, info.getFailCount());
		// Average and maximum count only the two successful calls: (10 + 25) / 2 = 17 in integer
		// arithmetic, and the failed call's 99 is not taken as the maximum.
		assertEquals(17, info.getAvgTime());
		assertEquals(25, info.getMaxTime());
		ServicesStatisticManager.INSTANCE.clearAddInfoMap();
		assertTrue(ServicesStatisticManager.INSTANCE.getAddInfoMap().isEmpty());
		assertEquals(3, info.getProcessCount());

		ReturnCodeInfo code = new ReturnCodeInfo();
		code.setReturnCode("999999");
		ReturnCodeStatisticManager.INSTANCE.addReturnCodeInfo(code);
		ReturnCodeStatisticManager.INSTANCE.addReturnCodeInfo(code);
		assertEquals(2, ReturnCodeStatisticManager.INSTANCE.getAddInfoMap().get("999999").getStatisticSum().get());
	}

	@Test
	public void rejectionsAreCountedAndStacksPrinted() throws Exception {
		RejectedPlolicy policy = new RejectedPlolicy();
		ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), policy);
		final CountDownLatch release = new CountDownLatch(1);
		Runnable blocker = new Runnable() {
			public void run() {
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
		// The first task holds the only thread and the synchronous queue holds nothing, so the
		// next two are rejected; neither execute throws, and the policy counts 2.
		pool.execute(blocker);
		pool.execute(blocker);
		pool.execute(blocker);
		// Releases the blocked worker so that shutdown can finish.
		release.countDown();
		pool.shutdown();
		assertEquals(2, policy.rejected());
		assertTrue(Threads.getCurrentStackTrace().contains("rejectionsAreCountedAndStacksPrinted"));
	}
}
