package com.raltetor.svassist.ui;

/**
 * The UI side of the link to the design tool.
 */
public class HdsUiUtils {

	private static HdsUiUtils instance;

	/** Creates the one instance. */
	public static synchronized void createInstance() {
		// Under the class lock, so concurrent calls make only one instance.
		if (instance == null) {
			instance = new HdsUiUtils();
		}
	}
}
