package com.raltetor.svassist.core.utils;

import com.raltetor.svassist.common.util.EcCommandLineOptions;
import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.dll.EcCoreNative;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;

/**
 * Core helpers.
 */
public class EcCoreUtilities {

	/** @return the installation folder's path, where the update repository lies, or null */
	public static String getRAInstallationLocation() {
		try {
			// toFileURL turns the install URL into a file: URL; an I/O failure gives null.
			return FileLocator.toFileURL(Platform.getInstallLocation().getURL()).getPath();
		} catch (IOException e) {
			EcLog.exception(e);
			return null;
		}
	}

	/** Turns the -do file into the core's startup command for a run without GUI. */
	public static void constructShellCommands() {
		String doFile = EcCommandLineOptions.getDashDoFile();
		if (EcEclipseUtils.isValidNonWhiteString(doFile)) {
			// Replaces any core options set before with just these two; the path is made absolute
			// against the process's working directory.
			EcCoreNative.setCoreOptions(new String[] { "-do", new File(doFile).getAbsolutePath() });
		}
	}
}
