package com.car.common.task;

/**
 * A piece of work run on a TaskThread.
 */
public interface Task {
	void execute();

	/** Asks a running or queued task to stop. */
	void cancel();
}
