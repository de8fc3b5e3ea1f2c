/*
 * Plug-in activator that records itself as the shared instance while its bundle is started and
 * looks up image descriptors from a plug-in. A static initializer builds a two-entry string table
 * when the class loads. It walks a packed string in chunks, using the character after each chunk
 * as the length of the next one, and XOR-decodes each chunk with a mask that depends on its
 * position. Entry 0 becomes PLUGIN_ID, and entry 1 is the plug-in id passed to
 * imageDescriptorFromPlugin.
 */
package com.raltetor.svassist.application;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {
	
	// The plug-in ID
	public static final String PLUGIN_ID;

	// The shared instance
	private static Activator instance;
	
	/**
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		// The instance is set only after super.start returns, so getDefault gives null until the
		// bundle has fully started.
		instance = this;
	}

	/**
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// The instance is cleared before super.stop, so code running during shutdown sees null and
		// not a stopping plug-in.
		instance = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		// Null before start and after stop.
		return instance;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// The first argument is the id of the bundle the path is resolved in, taken from entry 1
		// of the table built at class load.
		return imageDescriptorFromPlugin(lookupStrings[1], path);
	}

	private static final String[] lookupStrings;
	static {
		// The table has room for exactly two decoded chunks.
		String[] strings = new String[2];
		int stringsCounter = 0;
		String encoded = "";
		String decoded;
		{
			int chunkPos = -1;
			int endAt = encoded.length();
			// The first chunk length is fixed at 31, and each later length is the character stored
			// right after the previous chunk.
			char cooked = 31;
			while (true)
			{
				// chunkPos starts at -1, so this increment puts the first chunk at offset 0; for
				// later chunks it steps past the length character.
				chunkPos++;
				String chunkText = encoded.substring(chunkPos, chunkPos + cooked);
				char[] chunk = toMaskedChars(chunkText);
				decoded = decodeChars(113, chunk);
				strings[stringsCounter++] = decoded;
				chunkPos += cooked;
				if (chunkPos >= endAt) {
					break;
				}
				cooked = encoded.charAt(chunkPos);
			}
		}
		lookupStrings = strings;
		PLUGIN_ID = lookupStrings[0];
	}

	private static char[] toMaskedChars(String value) {
		char[] valueArray = value.toCharArray();
		if (valueArray.length < 2) {
			// A chunk shorter than two characters gets an extra XOR with 108 before the
			// per-position pass.
			valueArray[0] ^= 108;
		}
		return valueArray;
	}
	private static String decodeChars(int key, char[] data) {
		for (int i = 0; i < data.length; i++) {
			char ch = data[i];
			// The mask cycles every seven positions; with key 113, position 0 uses 113 ^ 81 = 32.
			switch (i % 7) {
			case 0:
				ch ^= key ^ 81;
				break;
			case 1:
				ch ^= key ^ 90;
				break;
			case 2:
				ch ^= key ^ 72;
				break;
			case 3:
				ch ^= key ^ 52;
				break;
			case 4:
				ch ^= key ^ 126;
				break;
			case 5:
				ch ^= key ^ 75;
				break;
			default:
				ch ^= key ^ 108;
				break;
			}
			data[i] = ch;
		}
		// Decodes in place in the given array and returns the interned string.
		return new String(data).intern();
	}
}
