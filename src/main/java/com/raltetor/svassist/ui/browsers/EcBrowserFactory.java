/*
 * Stores the ids of the views open in the active page as one comma-separated string in the
 * plug-in's workspace preferences, which EcGUI.initializeBrowserState splits back into view ids.
 */
package com.raltetor.svassist.ui.browsers;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.preferences.EcPrefs;
import com.raltetor.svassist.ui.EcEclipseUiUtils;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Keeps the browser views across sessions.
 */
public class EcBrowserFactory {

	/** Saves the ids of the views open in the active page. */
	public static void saveBrowsersFactory() {
		IWorkbenchWindow window = EcEclipseUiUtils.getActiveWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (page == null) {
			return;
		}
		StringBuilder ids = new StringBuilder();
		for (IViewReference view : page.getViewReferences()) {
			// The comma goes before every id but the first, so views a and b give "a,b".
			ids.append(ids.length() == 0 ? "" : ",").append(view.getId());
		}
		IEclipsePreferences preferences = EcPrefs.getPreferences();
		preferences.put(EcPrefs.OPEN_VIEWS, ids.toString());
		try {
			// flush writes the preference to its store now. A failure is only logged.
			preferences.flush();
		} catch (BackingStoreException e) {
			EcLog.exception(e);
		}
	}
}
