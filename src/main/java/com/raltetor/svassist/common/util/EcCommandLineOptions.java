package com.raltetor.svassist.common.util;

/**
 * The application's command line options. Options not known here are left for the core,
 * which gets all the arguments through EcCoreNative.setCoreOptions.
 */
public class EcCommandLineOptions {

	private static String dashDoFile;
	private static boolean interactiveMode = true;
	private static boolean batchMode;
	private static boolean updateRA;
	private static String logFile;

	/**
	 * Parses the application arguments.
	 * @throws IllegalArgumentException for an option that lacks its value
	 */
	public static void init(String[] args) {
		// Every field is reset first, so a later call keeps nothing from an earlier one.
		dashDoFile = null;
		interactiveMode = true;
		batchMode = false;
		updateRA = false;
		logFile = null;
		if (args == null) {
			return;
		}
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "-do":
				// ++i consumes the value as well, so the loop resumes after it; "-do a.do -c" sets
				// both.
				dashDoFile = valueOf(args, ++i);
				break;
			case "-c":
				interactiveMode = false;
				break;
			case "-batch":
				interactiveMode = false;
				batchMode = true;
				break;
			case "-updateRA":
				updateRA = true;
				break;
			case "-logfile":
				logFile = valueOf(args, ++i);
				break;
			// Options not listed and their values are skipped; a value spelled like a listed
			// option is still taken as one.
			default:
				break;
			}
		}
	}

	private static String valueOf(String[] args, int index) {
		// A value starting with '-' counts as missing, so "-logfile -c" throws instead of naming a
		// file -c.
		if (index >= args.length || args[index].startsWith("-")) {
			throw new IllegalArgumentException(args[index - 1] + " needs a value");
		}
		return args[index];
	}

	public static String getDashDoFile() {
		return dashDoFile;
	}

	/** @return false when started without GUI (-c or -batch) */
	public static boolean isInteractiveMode() {
		return interactiveMode;
	}

	public static boolean isBatchMode() {
		return batchMode;
	}

	public static boolean isUpdateRA() {
		return updateRA;
	}

	public static String getLogFile() {
		return logFile;
	}

	public static void setLogFile(String file) {
		logFile = file;
	}
}
