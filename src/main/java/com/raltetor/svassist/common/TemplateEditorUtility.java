package com.raltetor.svassist.common;

/**
 * State shared with the template editors.
 */
public class TemplateEditorUtility {

	/**
	 * Volatile, so a write on one thread is seen by readers on other threads.
	 */
	private static volatile boolean loadingDLL;

	/** Records whether the core is loading. */
	public static void loadingDLL(boolean loading) {
		loadingDLL = loading;
	}
}
