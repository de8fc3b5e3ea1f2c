/*
 * Checks that waitForBackgroundJobs returns with the monitor cancelled when the monitor is
 * cancelled during the wait.
 */
package com.raltetor.svassist.core.project;

import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;

public class EcProjectManagerTest {

	@Test(timeout = 20000)
	public void cancelledWaitLeavesTheMonitorCancelled() throws Exception {
		// An auto-build family job that runs until it is cancelled, so join cannot end on its own.
		Job build = new Job("build") {
			protected IStatus run(IProgressMonitor monitor) {
				while (!monitor.isCanceled()) {
					Thread.yield();
				}
				return Status.CANCEL_STATUS;
			}

			public boolean belongsTo(Object family) {
				return family == ResourcesPlugin.FAMILY_AUTO_BUILD;
			}
		};
		build.schedule();
		final IProgressMonitor monitor = new NullProgressMonitor();
		// After half a second, a second thread cancels the monitor, which makes join throw
		// OperationCanceledException.
		new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			monitor.setCanceled(true);
		}).start();

		EcProjectManager.waitForBackgroundJobs(monitor);

		assertTrue(monitor.isCanceled());
		// Cancelling the job stops its loop, so it does not outlive the test.
		build.cancel();
	}
}
