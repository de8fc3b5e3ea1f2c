package com.raltetor.svassist.common.util;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Eclipse platform helpers.
 */
public class EcEclipseUtils {

	/** @return true when the running application is a PDE JUnit test application */
	public static boolean isJunitPluginTest() {
		String application = System.getProperty("eclipse.application");
		return application != null && application.startsWith("org.eclipse.pde.junit.runtime.");
	}

	/** Closes the workbench, on the UI thread, if it runs. */
	public static void exitWorkbench() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		Display display = workbench.getDisplay();
		// A disposed display can run nothing, so the close is skipped.
		if (!display.isDisposed()) {
			// syncExec blocks the caller until the UI thread has closed the workbench.
			display.syncExec(new Runnable() {
				public void run() {
					workbench.close();
				}
			});
		}
	}

	public static boolean isValidNonWhiteString(String value) {
		// null, "" and "  " all give false.
		return value != null && !value.trim().isEmpty();
	}
}
