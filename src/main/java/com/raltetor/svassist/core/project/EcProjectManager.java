/*
 * Holds workspace-wide project operations used around the application's lifecycle: waiting for the
 * build and refresh jobs to end, closing every open project, and detaching and reattaching a
 * static list of resource change listeners. Both listener methods walk the same list, so whatever
 * one takes off the other puts back.
 */
package com.raltetor.svassist.core.project;

import com.raltetor.svassist.common.util.EcLog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Manages the workspace's projects.
 */
public class EcProjectManager {

	/**
	 * The waits run in this order, first the auto and manual builds, then the auto and manual
	 * refreshes.
	 */
	private static final Object[] BACKGROUND_JOB_FAMILIES = { ResourcesPlugin.FAMILY_AUTO_BUILD,
			ResourcesPlugin.FAMILY_MANUAL_BUILD, ResourcesPlugin.FAMILY_AUTO_REFRESH,
			ResourcesPlugin.FAMILY_MANUAL_REFRESH };

	private static final List<IResourceChangeListener> projectListeners = new ArrayList<IResourceChangeListener>();
	/**
	 * Volatile, so a write from one thread is seen by the others without locking.
	 */
	private static volatile boolean appIsInitializing;

	public static void setAppIsInitializing(boolean initializing) {
		appIsInitializing = initializing;
	}

	/**
	 * Waits for the workspace's build and refresh jobs; the monitor is left cancelled
	 * when the wait is cancelled.
	 */
	public static void waitForBackgroundJobs(IProgressMonitor monitor) {
		// join blocks until every job of the family has ended. If the monitor is cancelled or the
		// thread is interrupted, the loop stops and later families are not waited on. Marking the
		// monitor cancelled lets the caller tell this from a full wait.
		try {
			for (Object family : BACKGROUND_JOB_FAMILIES) {
				Job.getJobManager().join(family, monitor);
			}
		} catch (OperationCanceledException | InterruptedException e) {
			monitor.setCanceled(true);
		}
	}

	/** Closes every open project. */
	public static void closeAllEclipseProjects() {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.isOpen()) {
				// A failure to close one project is logged, and the loop goes on with the rest.
				try {
					project.close(null);
				} catch (CoreException e) {
					EcLog.exception(e);
				}
			}
		}
	}

	/** Takes the manager's workspace listeners off. */
	public static void removeProjectlisteners() {
		for (IResourceChangeListener listener : projectListeners) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(listener);
		}
	}

	/** Puts the manager's workspace listeners back. */
	public static void unremoveProjectlisteners() {
		for (IResourceChangeListener listener : projectListeners) {
			ResourcesPlugin.getWorkspace().addResourceChangeListener(listener);
		}
	}
}
