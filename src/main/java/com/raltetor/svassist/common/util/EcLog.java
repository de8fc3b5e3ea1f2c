package com.raltetor.svassist.common.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The application's log: one line a call, with its level, to the file named by
 * {@link EcCommandLineOptions#getLogFile()} when set, else to stderr.
 */
public class EcLog {

	public static void debug(String message) {
		write("DEBUG", message);
	}

	public static void note(String message) {
		write("NOTE", message);
	}

	public static void error(String message) {
		write("ERROR", message);
	}

	public static void exception(Throwable e) {
		write("EXCEPTION", String.valueOf(e));
	}

	/**
	 * Synchronized, so lines from different threads of this JVM are not interleaved.
	 */
	private static synchronized void write(String level, String message) {
		String line = level + ": " + message;
		String logFile = EcCommandLineOptions.getLogFile();
		if (logFile != null) {
			// Appends, reopening the file for every line.
			try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
				out.println(line);
				return;
			} catch (IOException e) {
				// When the file cannot be opened the line still goes to stderr below.
				System.err.println("ERROR: cannot write the log file " + logFile + ": " + e.getMessage());
			}
		}
		System.err.println(line);
	}
}
