// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.common.connection.util;

import java.util.Iterator;
import java.util.LinkedList;

/** A blocking FIFO that waits on itself, so a caller may hold its monitor while waiting. */
public class BlockingQueueImpl<T> implements Iterable<T> {
	private final LinkedList<T> items = new LinkedList<T>();

	public synchronized void put(T item) {
		items.add(item);
		notifyAll();
	}

	public synchronized T get() throws InterruptedException {
		while (items.isEmpty()) {
			wait();
		}
		return items.removeFirst();
	}

	/** @return the next item, or null when none came within timeout ms */
	public synchronized T get(int timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (items.isEmpty()) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
		}
		return items.removeFirst();
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized void clear() {
		items.clear();
	}

	/** The caller holds this queue's monitor while iterating. */
	public Iterator<T> iterator() {
		return items.iterator();
	}
}
