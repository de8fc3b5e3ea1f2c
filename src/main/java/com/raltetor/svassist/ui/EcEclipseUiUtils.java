package com.raltetor.svassist.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

/**
 * Workbench UI helpers and the UI's shared state.
 */
public class EcEclipseUiUtils {

	/** The IDE action sets that the program does not show. */
	private static final String[] UNNEEDED_ACTION_SETS = { "org.eclipse.ui.edit.text.actionSet.navigation",
			"org.eclipse.ui.edit.text.actionSet.annotationNavigation",
			"org.eclipse.ui.edit.text.actionSet.convertLineDelimitersTo", "org.eclipse.ui.NavigateActionSet",
			"org.eclipse.ui.WorkingSetActionSet" };

	/** Set once the exit has been scheduled to wait for the background jobs. */
	public static boolean closeAppJobScheduled = false;

	private static Shell mainShell;
	private static volatile boolean recentProjectsMenuEnabled;
	private static volatile boolean pluginClosed;

	public static Shell getMainShell() {
		return mainShell;
	}

	public static void setMainShell(Shell shell) {
		mainShell = shell;
	}

	/** Dispatches the pending SWT events. */
	public static void processGuiEvents() {
		// getCurrent is null off the UI thread, so this does nothing there.
		Display display = Display.getCurrent();
		if (display != null) {
			// readAndDispatch gives false once no event is pending, so this returns without
			// sleeping; handlers run nested inside the caller.
			while (display.readAndDispatch()) {
				// dispatch until none is left
			}
		}
	}

	/** The recent-projects menu may be filled now that the core is up. */
	public static void setRecentProjectsMenuContributions() {
		recentProjectsMenuEnabled = true;
	}

	public static void setPluginClosed(boolean closed) {
		pluginClosed = closed;
	}

	/** Hides the IDE action sets the program does not show. */
	public static void removeUnNeededContributions(IWorkbenchWindowConfigurer configurer) {
		// Only the page active now loses the action sets; with no active page nothing is hidden.
		IWorkbenchPage page = configurer.getWindow().getActivePage();
		if (page != null) {
			for (String actionSetId : UNNEEDED_ACTION_SETS) {
				page.hideActionSet(actionSetId);
			}
		}
	}

	public static IWorkbenchWindow getActiveWindow() {
		// null off the UI thread or when no window is active.
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}
}
