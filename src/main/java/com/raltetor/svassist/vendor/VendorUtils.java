/*
 * Keeps one shared instance with a list of console processes, which closeVendorConsoles ends and
 * then forgets.
 */
package com.raltetor.svassist.vendor;

import java.util.ArrayList;
import java.util.List;

/**
 * The vendor tools' console processes.
 */
public class VendorUtils {

	private static VendorUtils instance;
	private final List<Process> consoles = new ArrayList<Process>();

	public static synchronized VendorUtils getInstance() {
		if (instance == null) {
			instance = new VendorUtils();
		}
		return instance;
	}

	/** Ends the vendor console processes. */
	public void closeVendorConsoles() {
		for (Process console : consoles) {
			console.destroy();
		}
		// Cleared so that a later call does not destroy the same processes again.
		consoles.clear();
	}
}
