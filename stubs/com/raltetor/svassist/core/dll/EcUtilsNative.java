/*
 * STAND-IN: the native utilities library of the core engine can't be had here.
 * This plain replacement reads the process environment.
 */
package com.raltetor.svassist.core.dll;

public class EcUtilsNative {

	private static EcUtilsNative instance;

	public static synchronized EcUtilsNative getInstance() {
		if (instance == null) {
			instance = new EcUtilsNative();
		}
		return instance;
	}

	/** @return the environment variable's value, or null */
	public String getEnvVarValue(String name) {
		return System.getenv(name);
	}
}
