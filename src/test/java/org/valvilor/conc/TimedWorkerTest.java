/*
 * Checks TimedWorker's run loop through anonymous subclasses on their own thread: doWork is called
 * again and again with getWaitTime between calls until stop() ends the loop and the thread dies.
 * The second test shows that a doWork which throws still waits out its period before the next
 * call.
 */
package org.valvilor.conc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimedWorkerTest {

	@Test
	public void worksRepeatedlyUntilStopped() throws Exception {
		final CountDownLatch twice = new CountDownLatch(2);
		TimedWorker worker = new TimedWorker() {
			@Override
			protected void doWork() {
				twice.countDown();
			}

			@Override
			protected long getWaitTime() {
				return 50;
			}
		};
		Thread thread = new Thread(worker);
		thread.start();
		assertTrue(twice.await(5, TimeUnit.SECONDS));
		worker.stop();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void failedWorkStillWaitsBeforeTheNextCall() throws Exception {
		final AtomicInteger calls = new AtomicInteger();
		TimedWorker worker = new TimedWorker() {
			@Override
			protected void doWork() {
				calls.incrementAndGet();
				throw new IllegalStateException("server away");
			}

			@Override
			protected long getWaitTime() {
				return 5000;
			}
		};
		Thread thread = new Thread(worker);
		thread.start();
		// 500 is far below the wait of 5000, so a second call by now would mean the failure
		// skipped the wait.
		Thread.sleep(500);
		worker.stop();
		thread.join(5000);
		assertEquals(1, calls.get());
	}
}
