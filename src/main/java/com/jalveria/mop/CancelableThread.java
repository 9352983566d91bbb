/*
 * Thread with a volatile cancel flag; its run code must poll isCancelled to stop.
 */
package com.jalveria.mop;

class CancelableThread extends Thread {
	private volatile boolean cancelled = false;

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
	}
}
