package com.raltetor.svassist.application;

import com.raltetor.svassist.core.dll.EcCoreNative;
import com.raltetor.svassist.core.preferences.EcPrefs;

import org.eclipse.ui.PlatformUI;

/**
 * Utility class for things like shutting down Eclipse
 * 
 * 
 */
public class CerteAppUtils {

	
	public static void exitWithoutPrompt() {
		PlatformUI.getWorkbench().close();
	}

	/**
	 * Initialize the application 
	 * @param args
	 * 			Command line arguments with which the application/plugin was launched
	 * 	
	 * @throws Exception 
	 */
	public static void initApp(String[] args) throws Exception {

		CerteAppStarter.getInstance().initApp(args);

	}

	/**
	 * register preference pages with Eclipse & load preferences from core
	 */
	public static void loadPreferences() {
		// register preference definitions with Eclipse
		EcPrefs.loadPreferenceDefinitions();
		// then load the core preference values
		EcCoreNative.getInstance().loadPreferences();
	}
}
