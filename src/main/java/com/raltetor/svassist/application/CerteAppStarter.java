package com.raltetor.svassist.application;

import com.raltetor.svassist.common.util.EcCommandLineOptions;
import com.raltetor.svassist.common.util.EcEclipseUtils;
import com.raltetor.svassist.common.util.EcLog;
import com.raltetor.svassist.core.dll.EcCoreNative;
import com.raltetor.svassist.core.dll.EcUtilsNative;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.ide.ChooseWorkspaceData;
import org.eclipse.ui.internal.ide.ChooseWorkspaceDialog;

/**
 * Performs the startup steps of the application:
 * 1. Passing the command line arguments to EcCommandLineOptions.
 *
 * 2. Starting the core (EcCoreNative.getInstance()).
 *
 * 3. Platform initialization (instance location, system paths).
 */
@SuppressWarnings( "all" )
public class CerteAppStarter {
	private static final String				startupPropertyValue;

	private static CerteAppStarter			instance		= null;

	public static boolean					coreInitialized	= false;

	private static Display					display			= null;
	private static Shell					splashShell		= null;

	private static final String[]			strings;

	// decodes the string table, which is stored in two parts
	static {
		String[] table = new String[35];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char segmentLength = '\u0004';
		int pos = -1;
		int key = 14;
		boolean secondBlob = false;
		while ( true ) {
			pos++;
			table[count++] = decode( key, toChars( blob.substring( pos, pos + segmentLength ) ) );
			if ( (pos += segmentLength) < blobLength ) {
				segmentLength = blob.charAt( pos );
				continue;
			}
			if ( secondBlob ) {
				break;
			}
			blob = "";
			blobLength = "".length();
			segmentLength = '\u0004';
			pos = -1;
			key = 17;
			secondBlob = true;
		}
		strings = table;
		startupPropertyValue = System.getProperty( strings[7] );
	}

	private CerteAppStarter () {
	}

	public synchronized static CerteAppStarter getInstance() {
		if ( instance == null ) {
			instance = new CerteAppStarter();
		}
		return instance;
	}

	@SuppressWarnings("unchecked")
	public void initApp(String[] args) throws Exception {

		String rootDir = null;

		try {
			EcCommandLineOptions.init( args );
		} catch ( IllegalArgumentException e ) {

			System.err.println( strings[18] + e.getMessage() );
			exitApp();
		}

		if ( EcCommandLineOptions.isInteractiveMode() ) {
			try {
				display = PlatformUI.createDisplay();
				splashShell = WorkbenchPlugin.getSplashShell( display );
			} catch ( SWTError e ) {
				System.err.println( strings[3] );
			}
		}

		List argsList = Arrays.asList( Platform.getCommandLineArgs() );
		Set argsSet = new HashSet( argsList );

		if ( argsSet.size() > 0 && (argsSet.contains( strings[26] )
				|| argsSet.contains( strings[21] )) ) {

			String propertyDir = System.getProperty( strings[15] );
			EcLog.debug( strings[32] + propertyDir );
			rootDir = new File( propertyDir, strings[14] ).getCanonicalPath();
		} else {
			try {
				URL location = FileLocator.toFileURL( Platform.getInstallLocation().getURL() );

				if ( location != null ) {
					String locationPath = location.getPath();
					EcLog.debug( strings[5] + locationPath );
					rootDir = new File( locationPath, strings[13] ).getCanonicalPath();
				} else {
					EcLog.error( strings[25] );
				}
			} catch ( IOException e ) {
				EcLog.error( strings[1] + e.getMessage() );
			}
		}

		// print configuration location
		EcLog.debug( strings[31]
				+ FileLocator.toFileURL( Platform.getConfigurationLocation().getURL() ).toString() );

		EcLog.debug( strings[22] + rootDir );

		String propertyValue = System.getProperty( strings[4] );
		rootDir += strings[33];
		String absPath = new File( rootDir ).getPath();

		System.setProperty( strings[12], absPath + System.getProperty( strings[9] ) + propertyValue );
		EcLog.debug( strings[19] + System.getProperty( strings[12] ) );

		setSysPaths();

		String[] coreOptions = new String[2 + args.length];

		coreOptions[0] = absPath + strings[6] ;

		if ( !EcCommandLineOptions.isBatchMode() ) {
			coreOptions[1] = strings[24] ;
		}

		for ( int i = 0; i < args.length; i++ ) {

			coreOptions[2 + i] = args[i];
		}

		EcCoreNative.setCoreOptions( coreOptions );

		EcCoreNative.getInstance();

		coreInitialized = true;

		EcUtilsNative utilsNative = EcUtilsNative.getInstance();
		String urlPath = utilsNative.getEnvVarValue( strings[8] );

		Location instanceLoc = Platform.getInstanceLocation();
		if ( instanceLoc.getURL() == null ) {

			String subPath = File.separator
					+ strings[17] + File.separator
					+ strings[34] ;

			URL instanceLocation = new URL( strings[0], null, urlPath + subPath );
			setInstanceLocation( instanceLoc, instanceLocation );
		}

		String logFilePath = EcCommandLineOptions.getLogFile();
		EcLog.debug( strings[29] + logFilePath );

		// log whether the file exists in the instance location
		File instanceDir = new File( instanceLoc.getURL().getFile() );
		instanceDir = instanceDir.getAbsoluteFile();

		File checkedFile = new File( instanceDir, strings[16] );
		if ( checkedFile.exists() ) {
			EcLog.debug( strings[10] );
		}

		if ( !EcEclipseUtils.isValidNonWhiteString( logFilePath ) ) {

			logFilePath = urlPath + strings[11] ;
		}
		EcCommandLineOptions.setLogFile( logFilePath );

		EcLog.debug( strings[30] + instanceLoc.getURL() );

	}

	private static void setInstanceLocation(Location instanceLoc, URL location)
			throws IllegalStateException, IOException {

		if ( !instanceLoc.set( location, true ) ) {

			ClearLockDialog dialog = new ClearLockDialog( new File( location.getFile() )
					.getAbsolutePath() );
			// make some user choice of what to do
			switch ( dialog.open() ) {
				case ClearLockDialog.DELETE_OPTION:
					File file = new File( location.getFile() );
					file = new File( file, strings[2] );
					if ( file.delete() ) {
						setInstanceLocation( instanceLoc, location );
						return;

					} else {

						MessageBox messageBox = new MessageBox( getDialogParent(), SWT.ICON_ERROR | SWT.OK );
						messageBox.setMessage( strings[28] + file.getAbsolutePath() );
						messageBox.setText( strings[23] );
						messageBox.open();
						exitApp();

					}

					break;
				case ClearLockDialog.RETRY_OPTION:
					ChooseWorkspaceData data = new ChooseWorkspaceData( Platform.getInstanceLocation().getURL() );
					ChooseWorkspaceDialog chooser = new ChooseWorkspaceDialog( getDialogParent(), data, true, false );
					chooser.create();
					chooser.prompt( true );

					String selection = data.getSelection();
					if ( selection == null ) {
						exitApp();
					}
					data.writePersistedData();
					setInstanceLocation( instanceLoc, new URL( strings[27] + selection ) );
					return;
				case ClearLockDialog.EXIT_OPTION:
					break;
			}

			exitApp();
		}
	}

	private static void exitApp() {

		System.exit( 1 );
	}

	// clears a static field of ClassLoader via reflection
	@SuppressWarnings("unchecked")
	public static void setSysPaths() throws SecurityException, NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException {

		Field fieldSysPaths = ClassLoader.class.getDeclaredField( strings[20] );
		if ( fieldSysPaths != null ) {
			fieldSysPaths.setAccessible( true );
			fieldSysPaths.set( System.class.getClassLoader(), null );
		}

	}

	public static Shell getSplashShell() {

		return splashShell;
	}

	/**
	 * Asks how to proceed when the instance location cannot be locked.
	 */
	static class ClearLockDialog {

		private String					title;
		private String					message;
		public final static int			RETRY_OPTION					= 0;
		public final static int			DELETE_OPTION					= 1;
		public final static int			EXIT_OPTION						= 2;
		public final static String[]	buttons;
		private static final String[]	dialogStrings;

		// decodes the string table, which is stored in two parts
		static {
			String[] table = new String[13];
			int count = 0;
			String blob = "";
			int blobLength = "".length();
			char segmentLength = '\u0011';
			int pos = -1;
			int key = 12;
			boolean secondBlob = false;
			while ( true ) {
				pos++;
				table[count++] = decode( key, toChars( blob.substring( pos, pos + segmentLength ) ) );
				if ( (pos += segmentLength) < blobLength ) {
					segmentLength = blob.charAt( pos );
					continue;
				}
				if ( secondBlob ) {
					break;
				}
				blob = "";
				blobLength = "".length();
				segmentLength = '\u001b';
				pos = -1;
				key = 110;
				secondBlob = true;
			}
			dialogStrings = table;
			buttons = new String[] { dialogStrings[0], dialogStrings[7], dialogStrings[2] };
		}

		public ClearLockDialog(String locationURL) {

			String[] cmdArgs = DoThreadLoader.getArguments();
			title = dialogStrings[11] ;
			message = dialogStrings[4] + locationURL
					+ dialogStrings[5];
			if ( EcCommandLineOptions.isInteractiveMode() ) {
				message += dialogStrings[8];

				if ( null == cmdArgs ) {
					return;
				}
			}

			message += dialogStrings[9];
		}

		public int open() {

			if ( EcCommandLineOptions.isInteractiveMode() ) {
				return new MessageDialog( getDialogParent(), title, null, message, MessageDialog.ERROR,
						new String[] { dialogStrings[6], dialogStrings[12], dialogStrings[1] }, 0 )
						.open();
			}
			System.out.println( dialogStrings[10] + title + dialogStrings[3] + message );

			return EXIT_OPTION;
		}

		private static char[] toChars( String s ) {
			char[] chars = s.toCharArray();
			if ( chars.length < 2 ) {
				chars[0] ^= 0x7c;
			}
			return chars;
		}

		private static String decode( int key, char[] chars ) {
			for ( int i = 0; i < chars.length; i++ ) {
				int mask;
				switch ( i % 7 ) {
					case 0:
						mask = 45;
						break;
					case 1:
						mask = 126;
						break;
					case 2:
						mask = 32;
						break;
					case 3:
						mask = 126;
						break;
					case 4:
						mask = 113;
						break;
					case 5:
						mask = 114;
						break;
					default:
						mask = 124;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			return new String( chars ).intern();
		}
	}

	private static Shell getDialogParent() {
		if ( EcCommandLineOptions.isInteractiveMode() ) {
			return CerteAppStarter.splashShell;
		}

		return Display.getDefault().getActiveShell();

	}

	private static char[] toChars( String s ) {
		char[] chars = s.toCharArray();
		if ( chars.length < 2 ) {
			chars[0] ^= 0x1f;
		}
		return chars;
	}

	private static String decode( int key, char[] chars ) {
		for ( int i = 0; i < chars.length; i++ ) {
			int mask;
			switch ( i % 7 ) {
				case 0:
					mask = 68;
					break;
				case 1:
					mask = 7;
					break;
				case 2:
					mask = 105;
					break;
				case 3:
					mask = 97;
					break;
				case 4:
					mask = 125;
					break;
				case 5:
					mask = 76;
					break;
				default:
					mask = 31;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String( chars ).intern();
	}

}
