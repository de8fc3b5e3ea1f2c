/*
 * Tests the parsing of the application arguments, and that a -logfile value sends log lines to
 * that file. The options are static state, so after each test they are reset by parsing an empty
 * array, which also clears the log file.
 */
package com.raltetor.svassist.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class EcCommandLineOptionsTest {

	@After
	public void reset() {
		EcCommandLineOptions.init(new String[0]);
	}

	@Test
	public void noOptionsMeansInteractive() {
		// Unknown options and their words are skipped, so the defaults stay.
		EcCommandLineOptions.init(new String[] { "-unknown", "left-for-the-core" });
		assertTrue(EcCommandLineOptions.isInteractiveMode());
		assertFalse(EcCommandLineOptions.isBatchMode());
		assertFalse(EcCommandLineOptions.isUpdateRA());
		assertNull(EcCommandLineOptions.getDashDoFile());
	}

	@Test
	public void eachOptionSetsItsMode() {
		// -c turns interactive mode off without turning batch mode on. Only -batch sets both.
		EcCommandLineOptions.init(new String[] { "-c", "-do", "run.do", "-updateRA" });
		assertFalse(EcCommandLineOptions.isInteractiveMode());
		assertFalse(EcCommandLineOptions.isBatchMode());
		assertTrue(EcCommandLineOptions.isUpdateRA());
		assertEquals("run.do", EcCommandLineOptions.getDashDoFile());

		EcCommandLineOptions.init(new String[] { "-batch" });
		assertFalse(EcCommandLineOptions.isInteractiveMode());
		assertTrue(EcCommandLineOptions.isBatchMode());
	}

	@Test
	public void optionWithoutItsValueIsRefused() {
		// Here -do has no word after it, and -logfile is followed by another option. valueOf
		// refuses both.
		for (String[] args : new String[][] { { "-do" }, { "-logfile", "-c" } }) {
			try {
				EcCommandLineOptions.init(args);
				fail(args[0] + " without a value was taken");
			} catch (IllegalArgumentException expected) {
				// refused
			}
		}
	}

	@Test
	public void logFileReceivesTheLog() throws Exception {
		File log = File.createTempFile("eclog", ".log");
		log.deleteOnExit();
		EcCommandLineOptions.init(new String[] { "-logfile", log.getPath() });
		EcLog.error("core failed");
		// A log line is the level, a colon and a space, then the message.
		assertEquals("ERROR: core failed", Files.readAllLines(log.toPath()).get(0));
	}
}
