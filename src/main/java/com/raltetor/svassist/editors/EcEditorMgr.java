package com.raltetor.svassist.editors;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.ui.EcEclipseUiUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * Manages the open editors.
 */
public class EcEditorMgr {

	/**
	 * Closes the editors whose input is no workspace file, asking to save them.
	 * @return false when the user cancels
	 */
	public static boolean closeAllUntiteledEditors() {
		IWorkbenchWindow window = EcEclipseUiUtils.getActiveWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (page == null) {
			// With no active page there is nothing to close, so the caller may go on.
			return true;
		}
		List<IEditorReference> untitled = new ArrayList<IEditorReference>();
		for (IEditorReference editor : page.getEditorReferences()) {
			try {
				if (!(editor.getEditorInput() instanceof IFileEditorInput)) {
					untitled.add(editor);
				}
			} catch (PartInitException e) {
				// An editor whose input cannot be had is logged and left open.
				EcLog.exception(e);
			}
		}
		// closeEditors with true asks to save dirty editors and gives false if the user cancels.
		return untitled.isEmpty() || page.closeEditors(untitled.toArray(new IEditorReference[0]), true);
	}
}
