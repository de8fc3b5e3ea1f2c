package com.raltetor.svassist.core.preferences;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.FrameworkUtil;

/**
 * The plug-in's preferences.
 */
public class EcPrefs {

	/** The ids of the views open at exit, comma separated. */
	public static final String OPEN_VIEWS = "openViews";

	/** Sets the plug-in's default preferences. */
	public static void loadPreferenceDefinitions() {
		// Default-scope values are not stored in the workspace; an empty string means no views are
		// saved.
		DefaultScope.INSTANCE.getNode(pluginId()).put(OPEN_VIEWS, "");
	}

	/** @return the plug-in's preferences in the workspace */
	public static IEclipsePreferences getPreferences() {
		return InstanceScope.INSTANCE.getNode(pluginId());
	}

	private static String pluginId() {
		// The bundle holding this class; outside a running OSGi framework getBundle gives null.
		return FrameworkUtil.getBundle(EcPrefs.class).getSymbolicName();
	}
}
