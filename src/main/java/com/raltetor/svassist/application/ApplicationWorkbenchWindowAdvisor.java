/*
 * Sets up the application's main workbench window over its lifecycle: the constructor touches the
 * workspace, preWindowOpen sets the bars, title and editor-area drops, postWindowCreate may run a
 * p2 update and then sets up views, browser state and editor listeners, and postWindowOpen
 * registers a resource listener, records the main shell and starts the loader thread. Text it
 * needs, such as the title, preference keys and status messages, comes from the strings table,
 * which the static initializer builds once through toCharArrayXOR and decodeString when the class
 * loads. updateRAApplication runs the update in a progress dialog and asks for a workbench restart
 * when something was installed.
 */
package com.raltetor.svassist.application;

import com.raltetor.svassist.common.util.EcCommandLineOptions;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.project.EcProjectManager;
import com.raltetor.svassist.core.utils.EcCoreUtilities;
import com.raltetor.svassist.editors.EcEditorsFactory;
import com.raltetor.svassist.ui.EcEclipseUiUtils;
import com.raltetor.svassist.ui.EcGUI;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.ide.EditorAreaDropAdapter;

/**
 * This class is used internally to control the workbench window
 *
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	/**
	 * Built once by the static initializer at fixed indexes: 4 is the window title, 1 and 2 make
	 * up the missing-agent status, 3 is the skip-update preference key and 5 is the shell data key
	 * for the class loader.
	 */
	private static final String[] strings;
	/**
	 * Alias for strings[0], set only after the table is complete.
	 */
	private static final String preferenceKey;
    static {
        // Each result goes into the next slot, so the encoded data must hold at most six entries
        // or the store throws ArrayIndexOutOfBoundsException.
        String[] decoded = new String[6];
        int lIdx = 0;
        String decoding = "";
        int lineSize = "".length();
        // Only the first chunk length is given here; each later length is the char just after the
        // previous chunk, so a chunk at 0..13 is followed by its length char at 14 and the next
        // chunk starts at 15.
        int currWorkingIdx = 14;
        int otherWorkingIdx = -1;
    decodeLoop:
        while (true) {
            // Key for chunks of the first block; chunks of the second block use 31, set below.
            int currLeftIdx = 66;
            otherWorkingIdx++;
            String currLine = decoding.substring(otherWorkingIdx, otherWorkingIdx + currWorkingIdx);
            // -1 marks the first block, whose default branch loops back to the outer loop; once
            // the second block starts it becomes 0, so case 0 handles every later chunk and leaves
            // both loops when that block runs out.
            int otherDecodingResult = -1;
            while (true) {
                String interstitialResult = decodeString(currLeftIdx, toCharArrayXOR(currLine));
                switch (otherDecodingResult) {
                case 0:
                    decoded[lIdx++] = interstitialResult;
                    if ((otherWorkingIdx += currWorkingIdx) < lineSize) {
                        currWorkingIdx = decoding.charAt(otherWorkingIdx);
                        break;
                    }
                    break decodeLoop;
                default:
                    decoded[lIdx++] = interstitialResult;
                    if ((otherWorkingIdx += currWorkingIdx) < lineSize) {
                        currWorkingIdx = decoding.charAt(otherWorkingIdx);
                        continue decodeLoop;
                    }
                    // Switch to the second encoded block
                    decoding = "";
                    // The second block restarts with a 43-char first chunk at index 0, because
                    // otherWorkingIdx is incremented from -1 before the substring.
                    lineSize = "".length();
                    currWorkingIdx = 43;
                    otherWorkingIdx = -1;
                    break;
                }
                // Reached only through a break out of the switch, so from here on every chunk uses
                // key 31 and the case 0 branch.
                currLeftIdx = 31;
                otherWorkingIdx++;
                currLine = decoding.substring(otherWorkingIdx, otherWorkingIdx + currWorkingIdx);
                otherDecodingResult = 0;
            }
        }
        strings = decoded;
        preferenceKey = strings[0];
    }
	
    /**
     * Sets up the basic configuration for a workbench window.
     * 
     * @param configurer
     *            the workbench configurer
     */
    public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
        // Make sure that the eclipse workspace is loaded.
        ResourcesPlugin.getWorkspace();
    }
    
    /**
     * Returns the action bar advisor for the given configurer.
     * 
     * @param configurer
     *            the action bar configurer
     * @return the action bar advisor
     */
    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new ApplicationActionBarAdvisor(configurer);
    }
    
    /**
     * Configures the main window before it is opened.
     */
    public void preWindowOpen() {

        // Configure the main window
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        configurer.setShowCoolBar(true);
        configurer.setShowStatusLine(true); 
        // The title is read from the table, which the static initializer has filled before any
        // instance exists.
        configurer.setTitle(strings[4]);
        configurer.setShowProgressIndicator(true);
        
        // Allow files to be dropped onto the editor area
        configurer.configureEditorAreaDropListener(new EditorAreaDropAdapter(configurer.getWindow()));
        
    }
    
    /**
     * The set-up after the window has been created
     * 
     */
    @Override
	public void postWindowCreate() {
    	super.postWindowCreate();
    	
    	//Try to perform an RA Update
    	if (EcCommandLineOptions.isUpdateRA()) {
    		// Runs before the default views and editor listeners below are set up.
    		updateRAApplication();
    	}

        // Remove the Contributions we don't need to show
        EcEclipseUiUtils.removeUnNeededContributions(this.getWindowConfigurer());

        
    	//Application specific window post create setup//
    	
    	//Populate the default views
		EcGUI.initDefaultViews();

		EcGUI.initializeBrowserState();
		
    	//Add our listeners for when Eclipse editors close
    	EcEditorsFactory.addEditorListerns();

    	//Do post-processing
    	EcEditorsFactory.doPostProcessing();
    	
    }

    /**
     * Gets the p2 agent from this bundle's context and, unless the skip flag is set, runs the
     * update in a cancelable progress dialog on a forked thread; exceptions from the dialog are
     * logged, not rethrown.
     */
    public void updateRAApplication() {
    	IProvisioningAgent agent = (IProvisioningAgent) ServiceHelper.getService(Activator.getDefault().getBundle().getBundleContext(), IProvisioningAgent.SERVICE_NAME);
    	
		// With no agent no update can run, so an error status is logged and the method returns.
		if (agent == null) {
			EcLog.note(new Status(IStatus.ERROR, strings[2], strings[1]).toString());
			return;
		}
		

		IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
		
		//If the flag is set, clear it and skip the update
		if (preferences.getBoolean(strings[3])) {
			// The flag is cleared before returning, so it skips only this one start; the next
			// start with the update option runs the update.
			preferences.setValue(strings[3], false);
			return;
		}
		
		// Perform the Update
		IRunnableWithProgress updateRunnable = new IRunnableWithProgress() {
			// Table for this runnable alone: index 0 is the URI scheme, 1 the OS name compared
			// with Platform.getOS() and 2 the preference key set after an install.
			private static final String[] updateStrings;

			static {
				String[] decoded = new String[3];
				int lIdx = 0;
				String decoding = "";
				int lineSize = "".length();
				// Same length-prefixed chunk layout as the outer table, but a single block with
				// key 60 and three slots.
				int currWorkingIdx = 4;
				int otherWorkingIdx = -1;
				while (true) {
					otherWorkingIdx++;
					decoded[lIdx++] = decodeUpdateString(60,
							toUpdateCharArray(decoding.substring(otherWorkingIdx, otherWorkingIdx + currWorkingIdx)));
					// Ends once the position after a chunk reaches lineSize; otherwise the char
					// there gives the next chunk length.
					if ((otherWorkingIdx += currWorkingIdx) >= lineSize) {
						break;
					}
					currWorkingIdx = decoding.charAt(otherWorkingIdx);
				}
				updateStrings = decoded;
			}

			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// Run the update
				String filePath = EcCoreUtilities.getRAInstallationLocation();
				String[] arguments = DoThreadLoader.getArguments();
				if (Platform.getOS().equals(updateStrings[1])){
					filePath = "" + filePath;
				}
				
				URI fullPathFilePath = null;
				try {
					// Scheme updateStrings[0], empty authority and the install path; on
					// URISyntaxException the error is logged and null goes on to runUpdate.
					fullPathFilePath = new URI(updateStrings[0], "", filePath, null, null);
				} catch (URISyntaxException e) {
					EcLog.exception(e);
				}
				
				IStatus status = P2UpdateUtil.runUpdate(agent, monitor, fullPathFilePath);
				
				//We don't need to do anything if there is nothing to update
				if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
					// Nothing to update ends the run without setting the preference or restarting.
					return;
				} 
				
				// If there was an error, log it
				if (status.getSeverity() == IStatus.ERROR) {
					// An error is only logged, and the workbench keeps running without a restart.
					EcLog.note(status.toString());
				} else {
					//An update has been installed.
					preferences.setValue(updateStrings[2], true);
					//Restart the workbench for the changes to be seen
					PlatformUI.getWorkbench().restart();
					// Any other status counts as installed; after the restart request the status
					// is logged only when DoThreadLoader held arguments.
					if (arguments != null) {
						EcLog.note(status.toString());
					}
				}
			}

			// A one-char chunk gets an extra XOR with 0x63 before decodeUpdateString; longer
			// chunks come back as their plain char array.
			private static char[] toUpdateCharArray(String s) {
				char[] chars = s.toCharArray();
				if (chars.length < 2)
					chars[0] = (char)(chars[0] ^ 0x63);
				return chars;
			}

			// XORs each char in place with the key combined with one of seven constants chosen by
			// position modulo 7, so the mask repeats every seven chars; with key 60, indexes 0 and
			// 7 both use 60 ^ 18 = 46. The result is interned.
			private static String decodeUpdateString(int sD, char[] byteCharacters) {
				char outputString[] = byteCharacters;
				int outputStringSize = outputString.length;
				int startDecoder = sD;
				for (int lridx = 0; lridx < outputStringSize; ++lridx) {
					char leftAndRight = outputString[lridx];
					switch (lridx % 7) {
					case 0: 
						leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 18)); 
						break;
					case 1: 
						leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 43)); 
						break;
					case 2: 
						leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 89)); 
						break;
					case 3: 
						leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 85)); 
						break;
					case 4: 
						leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 61)); 
						break;
					case 5: 
						leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 47)); 
						break;
					default: 
						leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 99));
						break;
					}
					outputString[lridx] = leftAndRight;
				}
				return new String(outputString).intern();
			}
			
		};
		
		try {
			// A null parent gives a top-level dialog; fork true runs the update off the UI thread
			// and cancelable true lets the user stop it through the monitor.
			new ProgressMonitorDialog(null).run(true, true, updateRunnable);
		} catch (InvocationTargetException e) {
			// Unwraps the exception thrown inside run so the log shows its actual cause.
			EcLog.exception(e.getTargetException());
		} catch (InterruptedException e) {
			EcLog.exception(e);
		} catch (Exception e) {
			EcLog.exception(e);
		}
    }
    /**
     * This is called after the window is opened.
     */
    @SuppressWarnings("restriction")
	public void postWindowOpen() {
    	//Remove CDT project preferences
    	EcEditorsFactory.disableCDTPreferences();
    	
    	//Add the listeners to listen for resource changes
        ResourcesPlugin.getWorkspace().addResourceChangeListener(new EcEditorsFactory.ResourceChangeListener(), 
                IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE);
   	
        // The shell active when the window opens is recorded as the main shell for later UI
        // helpers.
        EcEclipseUiUtils.setMainShell(Display.getDefault().getActiveShell());
    	
    	// Set before the loader thread starts, so the flag is already true when that thread runs.
    	EcProjectManager.setAppIsInitializing(true);
    	//Start the application loader thread
        try {
            // A failure to start the thread is only logged, and the class loader below is still
            // stored.
            new AppLoaderThread().start();
        } catch (Exception e) {
           EcLog.exception(e);
        }
        
        //Store the application class loader on the active shell
        EcEclipseUiUtils.getActiveWindow().getShell().setData(strings[5], ApplicationWorkbenchWindowAdvisor.class.getClassLoader());
    }
    
	//Helpers for decoding the string table
	private static char[] toCharArrayXOR(String s) {
		// A one-char chunk gets an extra XOR with 0x62 before decodeString; longer chunks pass
		// through unchanged.
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] = (char)(chars[0] ^ 0x62);
		return chars;
	}

	/**
	 * Same scheme as the runnable's decoder with its own constants; case 0 and the default both
	 * use 98, so indexes 0 and 6 share a mask. With key 66, index 1 uses 66 ^ 11 = 73; with key
	 * 31, index 0 uses 31 ^ 98 = 125.
	 */
	private static String decodeString(int sD, char[] byteCharacters) {
		char outputString[] = byteCharacters;
		int outputStringSize = outputString.length;
		int startDecoder = sD;
		for (int lridx = 0; lridx < outputStringSize; ++lridx) {
			char leftAndRight = outputString[lridx];
			switch (lridx % 7) {
			case 0: 
				leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 98)); 
				break;
			case 1: 
				leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 11)); 
				break;
			case 2: 
				leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 72)); 
				break;
			case 3: 
				leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 7)); 
				break;
			case 4: 
				leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 35)); 
				break;
			case 5: 
				leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 32)); 
				break;
			default: 
				leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 98));
				break;
			}
			outputString[lridx] = leftAndRight;
		}
		return new String(outputString).intern();
	}
}
