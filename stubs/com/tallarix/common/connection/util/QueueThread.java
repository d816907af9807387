// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.common.connection.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs tasks in order on one thread; the thread ends after idleTimeout ms without work. */
public class QueueThread {
	private final ThreadPoolExecutor executor;

	public QueueThread(String name, int priority, boolean daemon, int idleTimeout) {
		executor = new ThreadPoolExecutor(1, 1, idleTimeout, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), r -> {
					Thread t = new Thread(r, name);
					t.setPriority(priority);
					t.setDaemon(daemon);
					return t;
				});
		executor.allowCoreThreadTimeOut(true);
	}

	/** Queues the task; a closed QueueThread drops it. */
	public void invokeLater(Runnable task) {
		if (isWorking()) {
			executor.execute(task);
		}
	}

	public boolean isWorking() {
		return !executor.isShutdown();
	}

	public void close() {
		executor.shutdown();
	}
}
