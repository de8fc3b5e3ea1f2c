/*
 * Ties the application to the workbench. One shared part listener logs closing editors and is
 * added to or removed from the part service of each window open at the time of the call, so a
 * window opened later gets no listener. Other helpers show the editor area, drop the CDT
 * preference pages and, through a resource listener, close the editors of a project that is about
 * to be closed or deleted.
 */
package com.raltetor.svassist.editors;

import com.raltetor.svassist.common.util.EcLog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Ties the application to the workbench's editors.
 */
public class EcEditorsFactory {

	/** Logs the editors that close. */
	private static final IPartListener2 editorListener = new IPartListener2() {
		// Called for every part that closes. Only editor references are logged, so views pass
		// silently.
		public void partClosed(IWorkbenchPartReference partRef) {
			if (partRef instanceof IEditorReference) {
				EcLog.debug("editor closed: " + partRef.getTitle());
			}
		}
	};

	/**
	 * Because one shared listener instance is used, removeEditorListeners removes exactly the
	 * listener that was added here.
	 */
	public static void addEditorListerns() {
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			window.getPartService().addPartListener(editorListener);
		}
	}

	public static void removeEditorListeners() {
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			window.getPartService().removePartListener(editorListener);
		}
	}

	/** Shows the editor area of the open pages. */
	public static void doPostProcessing() {
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			IWorkbenchPage page = window.getActivePage();
			// Windows with no active page are skipped.
			if (page != null) {
				page.setEditorAreaVisible(true);
			}
		}
	}

	/** Removes the CDT preference pages, if any, from the preference manager. */
	public static void disableCDTPreferences() {
		PreferenceManager preferenceManager = PlatformUI.getWorkbench().getPreferenceManager();
		for (IPreferenceNode node : preferenceManager.getRootSubNodes()) {
			// Only top-level nodes are checked, so a CDT page nested under another node stays.
			if (node.getId().startsWith("org.eclipse.cdt.")) {
				preferenceManager.remove(node);
			}
		}
	}

	/**
	 * Closes the editors of projects that are closed or deleted.
	 */
	public static class ResourceChangeListener implements IResourceChangeListener {

		public void resourceChanged(IResourceChangeEvent event) {
			// Acts only on project pre-close and pre-delete events. The editors are closed later
			// through asyncExec on the UI thread, because resource listeners may be called off the
			// UI thread.
			if ((event.getType() == IResourceChangeEvent.PRE_CLOSE
					|| event.getType() == IResourceChangeEvent.PRE_DELETE) && event.getResource() instanceof IProject) {
				final IProject project = (IProject) event.getResource();
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						closeEditorsOf(project);
					}
				});
			}
		}

		private static void closeEditorsOf(IProject project) {
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				for (IWorkbenchPage page : window.getPages()) {
					List<IEditorReference> editors = new ArrayList<IEditorReference>();
					for (IEditorReference editor : page.getEditorReferences()) {
						try {
							IEditorInput input = editor.getEditorInput();
							// Editors whose input is not a workspace file, or whose file belongs
							// to another project, stay open.
							if (input instanceof IFileEditorInput
									&& project.equals(((IFileEditorInput) input).getFile().getProject())) {
								editors.add(editor);
							}
						} catch (PartInitException e) {
							EcLog.exception(e);
						}
					}
					// Passing false closes the editors without asking to save, so their unsaved
					// changes are lost. An empty array closes nothing.
					page.closeEditors(editors.toArray(new IEditorReference[0]), false);
				}
			}
		}
	}
}
