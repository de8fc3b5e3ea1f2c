package com.raltetor.svassist.ui;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.preferences.EcPrefs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * Lays out and opens the application's views.
 */
public class EcGUI {

	private static final String[] DEFAULT_VIEWS = { IPageLayout.ID_PROJECT_EXPLORER, IPageLayout.ID_OUTLINE,
			IPageLayout.ID_PROBLEM_VIEW };

	private static final List<String> customViewIds = new ArrayList<String>();

	/** Places the project explorer, outline and problems views around the editor area. */
	public static void initLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(true);
		// Each addView splits what is left of the editor area: 0.25 gives the explorer a quarter
		// of the width.
		layout.addView(IPageLayout.ID_PROJECT_EXPLORER, IPageLayout.LEFT, 0.25f, editorArea);
		// 0.75 keeps three quarters for the editor, so the outline takes the right quarter and the
		// problems view the bottom quarter.
		layout.addView(IPageLayout.ID_OUTLINE, IPageLayout.RIGHT, 0.75f, editorArea);
		layout.addView(IPageLayout.ID_PROBLEM_VIEW, IPageLayout.BOTTOM, 0.75f, editorArea);
	}

	/** Shows the default views in the active page, when there is one. */
	public static void initDefaultViews() {
		showViews(DEFAULT_VIEWS);
	}

	/** Reads back the ids of the views that were open at exit. */
	public static void initializeBrowserState() {
		// Cleared first, so a second call does not list views twice.
		customViewIds.clear();
		for (String id : EcPrefs.getPreferences().get(EcPrefs.OPEN_VIEWS, "").split(",")) {
			// "".split(",") gives one empty string, and "a,,b" gives an empty id; both are
			// skipped.
			if (!id.isEmpty()) {
				customViewIds.add(id);
			}
		}
	}

	/** Opens the views that were open at exit. */
	public static void initCustomViews() {
		showViews(customViewIds.toArray(new String[0]));
	}

	private static void showViews(String[] viewIds) {
		IWorkbenchWindow window = EcEclipseUiUtils.getActiveWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (page == null) {
			return;
		}
		for (String id : viewIds) {
			try {
				page.showView(id);
			} catch (PartInitException e) {
				// A view that fails to open is logged and the rest are still shown.
				EcLog.exception(e);
			}
		}
	}
}
