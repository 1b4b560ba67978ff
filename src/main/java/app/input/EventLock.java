/*
 * Thin ReentrantLock wrapper; each acquire needs a matching release on the same thread.
 */
package app.input;

import java.util.concurrent.locks.ReentrantLock;

public class EventLock {
	private ReentrantLock lock = null;

	public EventLock() {
		lock = new ReentrantLock();
	}

	public void acquire() {
		lock.lock();
	}

	public void release() {
		lock.unlock();
	}
}
