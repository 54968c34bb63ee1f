/*
 * A task subclass sets its monitor with setTaskMonitor and calls the notify methods as it goes.
 * Each notify passes the task itself, so one monitor can tell several tasks apart. With no monitor
 * set, the notify calls do nothing.
 */
package com.pelsavex.task;

/**
 * Tasks report their start, completion and interruption to the monitor they are given.
 */
public class TasksObserver {

	public static abstract class TaskObservable {

		public static interface TaskMonitor {
			public void onTaskStarted(TaskObservable task);
			public void onTaskCompleted(TaskObservable task);
			public void onTaskInterrupted(TaskObservable task);
		}

		/**
		 * Null until setTaskMonitor is called; a later call replaces the monitor.
		 */
		private TaskMonitor mTaskMonitor = null;

		protected void setTaskMonitor(TaskMonitor taskMonitor) {
			mTaskMonitor = taskMonitor;
		}

		protected void notifyTaskStarted() {
			if (mTaskMonitor != null) {
				mTaskMonitor.onTaskStarted(this);
			}
		}

		protected void notifyTaskCompleted() {
			if (mTaskMonitor != null) {
				mTaskMonitor.onTaskCompleted(this);
			}
		}

		protected void notifyTaskInterrupted() {
			if (mTaskMonitor != null) {
				mTaskMonitor.onTaskInterrupted(this);
			}
		}
	}
}
