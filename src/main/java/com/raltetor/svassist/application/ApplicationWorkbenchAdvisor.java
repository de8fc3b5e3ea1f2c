/*
 * Workbench advisor for the application. It supplies the window advisor, the initial perspective
 * and the workspace root as default page input. On initialize it declares shared images from a
 * bundle and moves one preference node to the root. It also gives a property comparator for one
 * page id. Shutdown takes two passes. The first preShutdown, after an optional confirmation,
 * schedules a job that waits for background jobs and then calls workbench close again, and it
 * returns false. The re-entered call, with closeAppJobScheduled set, closes editors, stops the
 * native core and saves the workspace. Ids, keys and paths come from a 19-entry table decoded at
 * class load from two packed lines with different keys.
 */
package com.raltetor.svassist.application;

import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.dll.EcCoreNative;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.editors.EcEditorMgr;
import com.raltetor.svassist.editors.EcEditorsFactory;
import com.raltetor.svassist.ui.EcAsk;
import com.raltetor.svassist.ui.EcEclipseUiUtils;
import com.raltetor.svassist.ui.browsers.EcBrowserFactory;

import java.net.URL;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.model.ContributionComparator;
import org.osgi.framework.Bundle;

/**
 * is invoked by the workbench and may do certain initialization.
 */

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
	/**
	 * Set from entry 9 of the decoded table at class load.
	 */
	private static final String preferenceNodeTitle;

	public ApplicationWorkbenchAdvisor() {
		super();
	}

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		// The perspective id is entry 14 of the table.
		return lookupStrings[14];
	}
	
	@Override
	public IAdaptable getDefaultPageInput() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}
	
	/**
	 * initialize() is called by Eclipse framework.
	 */
	public void initialize(final IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		IDE.registerAdapters();
		// Workbench state is saved on exit and restored on the next start.
		configurer.setSaveAndRestore(true);
		
		declareImages(configurer);
		
		setupPreferenceNodes();
	}

	/*
	 * the place where we should manually write the persistence data (it is unlike 'normal' application existing)
	 */
	public boolean preShutdown() {
		// The user is asked only when the core is not in auto-exit mode and no close job is
		// pending, so the re-entered call from the job is not asked again; a No answer cancels
		// shutdown.
		if (!EcCoreNative.getInstance().isAutoExit() && !EcEclipseUiUtils.closeAppJobScheduled
				&& !EcAsk.askYesNo(lookupStrings[18], lookupStrings[7])) {
			return false;
		}
		// the first call only schedules a job that waits for background jobs and then closes the workbench again
		if (!EcEclipseUiUtils.closeAppJobScheduled) {
			EcEclipseUiUtils.closeAppJobScheduled = true;
			Job closeJob = new Job(lookupStrings[5]){
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					EcProjectManager.waitForBackgroundJobs(monitor);
					// On cancel the workbench is not closed, and canceling resets the flag so a
					// later close starts over.
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					// close runs on the display thread and re-enters preShutdown, this time with
					// the flag set.
					PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable(){
						@Override
						public void run() {
							PlatformUI.getWorkbench().close();
						}
					});
					return Status.OK_STATUS;
				}
				protected void canceling() {
					// Resetting the flag lets a later close request schedule a fresh job.
					EcEclipseUiUtils.closeAppJobScheduled = false;
		    	}
			};
			closeJob.setPriority(Job.INTERACTIVE);
			closeJob.schedule();
			EcLog.debug(lookupStrings[8]);
			// Returning false keeps the workbench open until the job calls close.
			return false;
		}
		if (super.preShutdown()){
			// The flag is cleared as soon as super agrees, so any later veto means the next close
			// asks and schedules again.
			EcEclipseUiUtils.closeAppJobScheduled = false;
			EcCoreNative nativeCore = EcCoreNative.getInstance();			
			/// closing all untitled editors:
			if (EcEditorMgr.closeAllUntiteledEditors()){
				// This teardown runs only if every untitled editor could be closed; otherwise
				// shutdown is vetoed.
				EcBrowserFactory.saveBrowsersFactory();
				EcEditorsFactory.removeEditorListeners();
				EcProjectManager.removeProjectlisteners();
				// If the core refuses to end, the listeners are added back below and shutdown is
				// vetoed.
				if (nativeCore.endProcessing()) {
					try{
						EcProjectManager.closeAllEclipseProjects();
						final IWorkspace workspace = ResourcesPlugin.getWorkspace();
						if(workspace != null) {
							// save(false, ...) asks for a snapshot save, not a full one.
							workspace.save(false, new NullProgressMonitor());
						}
					}catch (CoreException e){
						EcLog.exception(e);
					}
					// The plug-in is marked closed only on the path that allows shutdown.
					EcEclipseUiUtils.setPluginClosed(true);
					return true;					
				}
				// This restores the listeners removed above, so the application keeps working
				// after the veto.
				EcEditorsFactory.addEditorListerns();
				EcProjectManager.unremoveProjectlisteners();
			}
			return false;
		} else {
			return false;
		}
	}	
	
	public void postShutdown() {
		super.postShutdown();
	}
	
	public void preStartup(){
		// Projects are closed before the superclass startup steps run.
		EcProjectManager.closeAllEclipseProjects();
		super.preStartup();
	}
	
    private void declareImages(IWorkbenchConfigurer pWorkbenchConfig) {
    	// The bundle is entry 16, and each call pairs an image key entry with a path entry from
    	// the table.
    	Bundle svaBundle = Platform.getBundle(lookupStrings[16]);
    	declareBundleImage(pWorkbenchConfig, svaBundle, lookupStrings[13], lookupStrings[11]);
    	declareBundleImage(pWorkbenchConfig, svaBundle, lookupStrings[12], lookupStrings[3]);
    	declareBundleImage(pWorkbenchConfig, svaBundle, lookupStrings[10], lookupStrings[6]);    	
    	declareBundleImage(pWorkbenchConfig, svaBundle, lookupStrings[15], lookupStrings[0]);
    	declareBundleImage(pWorkbenchConfig, svaBundle, lookupStrings[2], lookupStrings[17]);
    }
    
    /**
     * 
     * @param pWorkbenchConfig The workbench configuration.
     * @param svaBundle SVT bundle. 
     * @param imageKey The image key. 
     * @param imagePath The path to the image. 
     */
    private void declareBundleImage(IWorkbenchConfigurer pWorkbenchConfig, Bundle svaBundle,
            String imageKey, String imagePath ) {
        URL imageUrl = svaBundle.getEntry(imagePath);
        ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(imageUrl);
        // true declares the image as shared.
        pWorkbenchConfig.declareImage(imageKey, imageDescriptor, true);
    }
    /**
     * setupPreferenceNodes() finds a preference node in the preference manager
     * and adds it to the root again.
     */
    private void setupPreferenceNodes() {
	    PreferenceManager preferenceManager = PlatformUI.getWorkbench().getPreferenceManager();
        // The node id is entry 4, and if no node is found the preference tree is left as it is.
        IPreferenceNode node = preferenceManager.find(lookupStrings[4]);
        if (node != null) {
        	preferenceManager.addToRoot(node);
        }
    }
    /**
     * sorts preferences properties.
     */
    public ContributionComparator getComparatorFor(final String pageId) {
		ContributionComparator result = null;
		// Only the page whose id equals entry 1 gets a PropertyComparator, and every other page
		// gets null; pageId must not be null.
		if (pageId.equals(lookupStrings[1]))
			result = new PropertyComparator();
		return result;
	}
    
	private final static String[] lookupStrings;
	static {
		// Both lines together fill the 19 entries in order.
		String[] strings=new String[19];
		int stringsCounter=0;
		String decoded;
		// the table is decoded from two encoded lines, each with its own key
		String line = "";
		int endAt = line.length();
		// Each line's first chunk is 29 characters long, and later lengths are read from the
		// character after each chunk.
		char chunkIndex = 0x1D;
		int chunkPos = -1;
		int key = 26;
		boolean secondLine = false;
		while (true)
		{
			chunkPos++;
			String cipherKey = line.substring(chunkPos, chunkPos + chunkIndex);
			char[] chunk = toMaskedChars(cipherKey);
			decoded = decodeChars(key, chunk);
			strings[stringsCounter++] = decoded;
			chunkPos += chunkIndex;
			// While characters remain, the next length is read and decoding continues on the same
			// line.
			if (chunkPos < endAt) {
				chunkIndex = line.charAt(chunkPos);
				continue;
			}
			// The end of the first line switches to the second, and the end of the second ends the
			// loop.
			if (secondLine) {
				break;
			}
			secondLine = true;
			line = "";
			endAt = line.length();
			chunkIndex = 0x1D;
			chunkPos = -1;
			// The second line is decoded with key 116 instead of 26.
			key = 116;
		}
		lookupStrings = strings;
		preferenceNodeTitle = lookupStrings[9];
	}
	
	private static char[] toMaskedChars(String value) {
		char[] valueArray = value.toCharArray();
		if (valueArray.length < 2) {
			// A single-character chunk is masked with 32 before the position pass.
			valueArray[0] ^= 32;
		}
		return valueArray;
	}
	private static String decodeChars(int key, char[] data) {
		for (int i = 0; i < data.length; i++) {
			char ch = data[i];
			// Position 0 uses 26 ^ 37 = 63 on the first line and 116 ^ 37 = 81 on the second.
			switch (i % 7) {
			case 0:
				ch ^= key ^ 37;
				break;
			case 1:
				ch ^= key ^ 20;
				break;
			case 2:
				ch ^= key ^ 44;
				break;
			case 3:
				ch ^= key ^ 16;
				break;
			case 4:
				ch ^= key ^ 10;
				break;
			case 5:
				ch ^= key ^ 81;
				break;
			default:
				ch ^= key ^ 32;
				break;
			}
			data[i] = ch;
		}
		return new String(data).intern();
	}
}
