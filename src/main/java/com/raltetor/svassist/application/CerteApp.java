/*
 * Runs the application as an Equinox IApplication: start reads the launch arguments, initializes
 * the core, starts TimerThread and loads preferences, then either runs shell commands and startup
 * scripts with no UI and exits, or runs the workbench with ApplicationWorkbenchAdvisor and tears
 * down consoles, display and native core when it ends. The started flag links start and stop, so
 * stop ends native processing and exits the workbench only once start has got that far. The
 * argument key, environment variable name, log text and process commands come from the strings
 * table built by the static initializer. isProcessRunning and runPlatformCleanup run external
 * commands through Runtime.exec.
 */
package com.raltetor.svassist.application;

import com.raltetor.svassist.common.util.EcCommandLineOptions;
import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.dll.EcCoreNative;
import com.raltetor.svassist.core.dll.EcUtilsNative;
import com.raltetor.svassist.core.utils.EcCoreUtilities;
import com.raltetor.svassist.vendor.VendorUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * This class controls all aspects of the application's execution
 */
public class CerteApp implements IApplication {

	/**
	 * Fixed indexes: 6 is the argument map key, 0 the environment variable read into envLevel, 5
	 * the message of the RuntimeException thrown on failure; others feed logs and the command
	 * arrays below.
	 */
	private static final String[] strings;
	/**
	 * Set once start has initialized the core; stop checks it so processing is ended only after it
	 * was started.
	 */
	private boolean started = false;
	/**
	 * Parsed from the environment variable in start; stays -1 when parsing fails.
	 */
	private static int envLevel = -1;
    static {
        // Seventeen slots, filled from length-prefixed chunks like the workbench window advisor's
        // table, with key 81 for the first block and 12 for the second.
        String[] decoded = new String[17];
        int lIdx = 0;
        String decoding = "";
        int lineSize = "".length();
        int currWorkingIdx = 26;
        int otherWorkingIdx = -1;
    decodeLoop:
        while (true) {
            int currLeftIdx = 81;
            otherWorkingIdx++;
            String currLine = decoding.substring(otherWorkingIdx, otherWorkingIdx + currWorkingIdx);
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
                    lineSize = "".length();
                    // The second block starts with a 2-char chunk.
                    currWorkingIdx = 2;
                    otherWorkingIdx = -1;
                    break;
                }
                currLeftIdx = 12;
                otherWorkingIdx++;
                currLine = decoding.substring(otherWorkingIdx, otherWorkingIdx + currWorkingIdx);
                otherDecodingResult = 0;
            }
        }
        strings = decoded;
        envLevel = -1;
    }

	/** 
	 * Main Entry point for application. This is invoked by Eclipse framework.
	 */
	public Object start(IApplicationContext context) throws Exception{

        // Initialize the core and startup TimerThread
		try {
	        Map<?,?> applicationArgs = context.getArguments();
			// The cast expects a String array stored under strings[6] in the argument map.
			String[] args = (String[]) applicationArgs.get(strings[6]);	
			
    	    CerteAppUtils.initApp(args);
        	
        	// Starts right after the core is initialized and before the preferences are loaded.
        	TimerThread.start();
        	// Now we can load the preferences
        	CerteAppUtils.loadPreferences();
        	
        	EcCoreNative nativeCore = EcCoreNative.getInstance();

        	//When not in interactive mode run the shell commands and startup scripts
			boolean wasLaunchedWithoutUi = false;
			// With no UI, shell commands are built, processing starts with the no-UI flag and
			// startup scripts run; started is set so the direct stop call finalizes the core, and
			// EXIT_OK returns without creating a display.
			if (!EcCommandLineOptions.isInteractiveMode()) {
				EcCoreUtilities.constructShellCommands();
				wasLaunchedWithoutUi = true;
				nativeCore.startProcessing(wasLaunchedWithoutUi);

				nativeCore.runStartupScripts();

				//Let the system know we were initialized and can be finalized
				started = true;

				stop();
				return IApplication.EXIT_OK;
			}

			EcUtilsNative utilsNative = EcUtilsNative.getInstance();
        	String envLevelString = utilsNative.getEnvVarValue(strings[0]);
        	try{
        		// Any value parseInt rejects throws NumberFormatException, which only logs and
        		// leaves envLevel at -1.
        		envLevel = Integer.parseInt(envLevelString);
        		EcLog.debug(strings[14]);
        	} catch(NumberFormatException nfe){
        		EcLog.debug(strings[12]);
        	}
        	
        	
        	//Let the system know we were initialized and can be finalized
			started = true;

        	//Setup the display of the UI/GUI for Core. 
        	Display display = Display.getDefault();
	        int returnCode;
	        try {
	        	// Blocks until the workbench closes; the finally block closes vendor consoles,
	        	// disposes the display and finalizes the core with false even if the workbench
	        	// throws.
	        	returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			} finally {

				//clean up the vendor consoles open and running
				VendorUtils.getInstance().closeVendorConsoles();

				// dispose of the display.
				display.dispose();

				EcCoreNative.getInstance().finalize(false);
			}

	        // A workbench restart, such as the one requested after an installed update, becomes
	        // EXIT_RESTART so the platform relaunches the application.
	        if (returnCode == PlatformUI.RETURN_RESTART) {
	            return IApplication.EXIT_RESTART;
	        }
		}catch(Exception e){
			// stop runs only if the core came up; the original exception appears only in the
			// printed stack trace, and the thrown RuntimeException carries strings[5] as its
			// message.
			if(CerteAppStarter.coreInitialized && EcCoreNative.getInstance().isInitialized()) {
				stop();
			}
			e.printStackTrace();
			throw new RuntimeException(strings[5]);
		}			
		// Reached only after a normal workbench exit; TimerThread's arguments are handed on to
		// DoThreadLoader.
		if (TimerThread.getArguments() != null) {
			DoThreadLoader.setArguments(TimerThread.getArguments());
		}
        return IApplication.EXIT_OK;
	}
	
	
	//Check whether a process with the given id is listed as running
	private static boolean isProcessRunning(int currentPID) {
		// A non-positive id returns false without running anything. On the OS in strings[9] with
		// no loader arguments a three-part command with the id appended is run, otherwise a
		// four-part one; a line matches only when it holds both the id and strings[16].
		String[] arguments = DoThreadLoader.getArguments();
		String[] args = null;
		if (currentPID > 0) {
			try {
				if (Platform.getOS().equals(strings[9]) && arguments == null) {
					 args = new String[] {strings[7],strings[4],strings[1] + currentPID};
				}else {
					args =new String[] {strings[15], "", strings[3], String.valueOf(currentPID)};
				}
				Process proc = Runtime.getRuntime().exec(args);
				BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				String taskList = null; 
				while ((taskList = reader.readLine()) != null) {
					if (taskList.contains(String.valueOf(currentPID)) && taskList.contains(strings[16])){
						return true;
					}
				}
			} catch (Exception ex) {
				// A failure to run the command or read its output is reported as running.
				return true;
			}
			return false;
		} 
		return false;
	}
	
	
	//Runs the platform cleanup commands until one of them succeeds
	private void runPlatformCleanup() { 
		boolean cleanupDone = false;
		// Only on the OS in strings[8]; the four commands are tried in order, and the loop stops
		// after the first one that runs and is waited on without throwing, whatever its exit code.
		if (Platform.getOS().equals(strings[8])){
			String[] winCommands = new String[]{strings[2], strings[13], strings[10], strings[11]};
			for (int cc = 0; cc<winCommands.length && !cleanupDone;cc++){
				String command = winCommands[cc];
				try {
					Process process = Runtime.getRuntime().exec(command);
					process.waitFor();
					cleanupDone = true;
				} catch (Exception e) {
					e.printStackTrace();
					
				}
			}
		}
	}
	
	
	/**
	 * Called by framework before the application is stopped.
	 * Do any clean-up work here...
	 */
	public void stop() {
		// Without started, stop does nothing.
		if (started) {
			//clean up the external processes that may be running
			EcCoreNative nativeCore = EcCoreNative.getInstance();
			nativeCore.endProcessing();

			boolean wasLaunchedWithoutUI = true;
			// Finalizes with true here, unlike the false passed after the workbench run in start.
			nativeCore.finalize(wasLaunchedWithoutUI);

			//close our instances of ourselves
			EcEclipseUtils.exitWorkbench();

		}
    }

	/**
	 * A one-char chunk gets an extra XOR with 'r' before decodeString; longer chunks pass through
	 * unchanged.
	 */
	private static char[] toCharArrayXOR(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] = (char)(chars[0] ^ 'r');
		return chars;
	}

	/**
	 * Each char is XORed with the key combined with one of seven constants chosen by position
	 * modulo 7; with key 81, index 0 uses 81 ^ 79 = 30, as does index 7.
	 */
	private static String decodeString(int sD, char[] byteCharacters) {
		char outputString[] = byteCharacters;
		int outputStringSize = outputString.length;
		int startDecoder = sD;
		for (int lridx = 0; lridx < outputStringSize; ++lridx) {
			char leftAndRight = outputString[lridx];
			switch (lridx % 7) {
			case 0: 
				leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 79)); 
				break;
			case 1: 
				leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 67)); 
				break;
			case 2: 
				leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 22)); 
				break;
			case 3: 
				leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 80)); 
				break;
			case 4: 
				leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 94)); 
				break;
			case 5: 
				leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 41)); 
				break;
			default: 
				leftAndRight = (char)(leftAndRight ^ (startDecoder ^ 114));
				break;
			}
			outputString[lridx] = leftAndRight;
		}
		return new String(outputString).intern();
	}
}
