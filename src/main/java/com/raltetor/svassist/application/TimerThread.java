package com.raltetor.svassist.application;

import com.raltetor.svassist.common.util.EcLog;

/**
 * The application's timer thread, a daemon started once, and the arguments it was handed.
 */
public class TimerThread {

	private static Thread thread;
	private static String[] arguments;

	/** Starts the timer thread once. */
	public static synchronized void start() {
		// Under the class lock only the first call makes a thread; later calls do nothing, even
		// after that thread has ended.
		if (thread == null) {
			final long startTime = System.currentTimeMillis();
			thread = new Thread(new Runnable() {
				public void run() {
					EcLog.debug("application timer started at " + startTime);
				}
			}, "TimerThread");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public static void handleArguments(String[] args) {
		// Keeps the caller's array itself, not a copy.
		arguments = args;
	}

	public static String[] getArguments() {
		return arguments;
	}
}
