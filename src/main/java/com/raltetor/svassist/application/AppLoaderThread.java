/*
 * Starts the application's native core and its dependent services once the workbench is up. run
 * only posts work to the SWT display thread. There a non-cancelable progress dialog starts the
 * core inside one workspace operation. It then opens the custom views in interactive sessions,
 * sets up the client socket and the HDS UI helper, and starts a DoThreadLoader. The session counts
 * as non-interactive when EcCommandLineOptions.getDashDoFile returns a non-empty value. The outer
 * finally clears the initializing flag and refreshes the recent-projects menu however the task
 * ends.
 */
package com.raltetor.svassist.application;

import com.raltetor.svassist.common.TemplateEditorUtility;
import com.raltetor.svassist.common.util.EcCommandLineOptions;
import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.dll.EcCoreNative;
import com.raltetor.svassist.core.hds.HdsCommunicationManager;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.ui.EcEclipseUiUtils;
import com.raltetor.svassist.ui.EcGUI;
import com.raltetor.svassist.ui.HdsUiUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

/**
 * loading application will initialize the 
 * native c++ (and the core engine) and also
 * invoking class that will load doFile if
 * it has been provided as command line parameter 
 */
public class AppLoaderThread extends Thread {

	AppLoaderThread() {	}

	@SuppressWarnings("restriction")
	public void run() {
		
		// asyncExec makes the dialog and GUI calls run on the display thread, while this thread's
		// run returns at once.
		Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				final EcCoreNative nativeCore = EcCoreNative.getInstance();				
				ProgressMonitorDialog pd = new ProgressMonitorDialog(EcEclipseUiUtils.getMainShell());
				try {
					// With fork false the runnable runs on the display thread, and with cancelable
					// false the user cannot stop the startup.
					pd.run(false, false, new IRunnableWithProgress() {
						// The task label is decoded once, with key 3, when the anonymous class is
						// initialized.
						private static final String taskName = decodeChars(3, toMaskedChars(""));
						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							monitor.beginTask(taskName, IProgressMonitor.UNKNOWN);
							Workspace wsp = (Workspace)ResourcesPlugin.getWorkspace();
							boolean isInteractiveSession = true;
							String dashDoFile = EcCommandLineOptions.getDashDoFile();
							if (dashDoFile != null && !dashDoFile.isEmpty()) {
								// A null or empty value keeps the session interactive.
								isInteractiveSession = false;
							}
							try {
								// The workspace is held in one operation around native startup,
								// and endOperation in the finally block closes it whether startup
								// succeeds or throws.
								wsp.prepareOperation(ResourcesPlugin.getWorkspace().getRoot(), null);
								wsp.beginOperation(false);
								// The loading flag is raised only around startProcessing and is
								// lowered both after it and in the catch, so an exception cannot
								// leave it set.
								TemplateEditorUtility.loadingDLL(true);
								nativeCore.startProcessing(isInteractiveSession);
								TemplateEditorUtility.loadingDLL(false);
								// The GUI event pump is skipped under JUnit plug-in tests.
								if (!EcEclipseUtils.isJunitPluginTest()){
									EcEclipseUiUtils.processGuiEvents();
								}
							} catch (Exception e){
								// An exception skips the normal reset of the flag, so it is reset
								// here.
								TemplateEditorUtility.loadingDLL(false);
								EcLog.exception(e);
							} finally{
								try {	
									wsp.endOperation(ResourcesPlugin.getWorkspace().getRoot(), false);
								} catch (CoreException ce) {
									EcLog.exception(ce);
								}
							}
							// These steps run even if native startup threw, because that exception
							// is logged and not rethrown.
							if (isInteractiveSession) {
								EcGUI.initCustomViews();
							}
							HdsCommunicationManager.getInstance().initSVAClientSocket();
							HdsUiUtils.createInstance();
							monitor.done();
							// The loader thread starts only after the progress monitor is done.
							new DoThreadLoader().start();
						}

						private static char[] toMaskedChars(String value) {
							char[] valueArray = value.toCharArray();
							if (valueArray.length < 2) {
								// A single-character chunk is masked with 19 first, just as the
								// Activator masks with 108.
								valueArray[0] ^= 19;
							}
							return valueArray;
						}

						private static String decodeChars(int key, char[] data) {
							for (int i = 0; i < data.length; i++) {
								char ch = data[i];
								// With key 3, position 0 is XORed with 3 ^ 80 = 83, and the
								// pattern repeats every seven characters.
								switch (i % 7) {
								case 0:
									ch ^= key ^ 80;
									break;
								case 1:
									ch ^= key ^ 28;
									break;
								case 2:
									ch ^= key ^ 94;
									break;
								case 3:
									ch ^= key ^ 72;
									break;
								case 4:
									ch ^= key ^ 108;
									break;
								case 5:
									ch ^= key ^ 72;
									break;
								default:
									ch ^= key ^ 19;
									break;
								}
								data[i] = ch;
							}
							return new String(data).intern();
						}
					}
					);
				} catch (InvocationTargetException e) {
					EcLog.exception(e);
				} catch (InterruptedException e) {
					EcLog.exception(e);
				} finally {
					// This finally runs after success or after either caught exception, so the
					// initializing flag is always cleared.
					EcProjectManager.setAppIsInitializing(false);
					EcEclipseUiUtils.setRecentProjectsMenuContributions();
				}
			}
		});
	}
}
