/*
 * STAND-IN: the program's native core engine (a C++ library reached through JNI) can't be had here.
 * This plain replacement keeps the core's options, reads the startup script it would run and
 * logs its commands, and opens the workspace's closed projects; it runs no engine.
 */
package com.raltetor.svassist.core.dll;

import com.raltetor.svassist.common.util.EcLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class EcCoreNative {

	private static EcCoreNative instance;
	private static String[] coreOptions = new String[0];
	private boolean initialized;

	public static synchronized EcCoreNative getInstance() {
		if (instance == null) {
			instance = new EcCoreNative();
		}
		return instance;
	}

	public static void setCoreOptions(String[] options) {
		coreOptions = options;
	}

	public void startProcessing(boolean flag) {
		initialized = true;
		EcLog.debug("core stand-in: processing started (" + flag + ")");
	}

	public boolean endProcessing() {
		EcLog.debug("core stand-in: processing ended");
		return true;
	}

	/** @return true when the core options hold -autoexit */
	public boolean isAutoExit() {
		return Arrays.asList(coreOptions).contains("-autoexit");
	}

	/** Reads the -do file of the core options and logs each command it would run. */
	public void runStartupScripts() {
		int index = Arrays.asList(coreOptions).indexOf("-do");
		if (index < 0 || index + 1 >= coreOptions.length) {
			return;
		}
		try {
			for (String command : Files.readAllLines(Paths.get(coreOptions[index + 1]))) {
				if (!command.trim().isEmpty()) {
					EcLog.note("core stand-in would run: " + command.trim());
				}
			}
		} catch (IOException e) {
			EcLog.exception(e);
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void finalize(boolean withoutUi) {
		initialized = false;
		EcLog.debug("core stand-in: finalized (" + withoutUi + ")");
	}

	public void loadPreferences() {
		EcLog.debug("core stand-in: no core preferences to load");
	}

	/** Opens the workspace's closed projects. */
	public void loadPreviouslyOpenedProjects() {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (!project.isOpen()) {
				try {
					project.open(null);
				} catch (CoreException e) {
					EcLog.exception(e);
				}
			}
		}
	}
}
