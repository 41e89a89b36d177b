package com.car.common.task;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs its tasks one after another on its own thread.
 */
public class TaskThread extends HandlerThread {
	private Handler handler;
	private Task current;

	public TaskThread(String name) {
		super(name);
	}

	public synchronized void addTask(final Task task) {
		if (handler == null) {
			handler = new Handler(getLooper());
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				setCurrent(task);
				try {
					task.execute();
				} finally {
					setCurrent(null);
				}
			}
		});
	}

	private synchronized void setCurrent(Task task) {
		current = task;
	}

	/** Drops the queued tasks and cancels the running one. */
	public synchronized void cancel() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (current != null) {
			current.cancel();
		}
	}
}
