/*
 * Starts the optional startup work that runs when a do-file is given on the command line. `run`
 * checks the command-line options and, if needed, schedules a UI job. That job restores previously
 * opened projects, sets up custom views and runs startup scripts. In interactive auto-exit mode it
 * then closes the active workbench window. Static `arguments` storage is shared with
 * `P2UpdateUtil.runUpdate`, which reads it. The job title and task name are built by the XOR
 * helpers at the bottom of the class.
 */
package com.raltetor.svassist.application;

import com.raltetor.svassist.common.util.EcCommandLineOptions;
import com.raltetor.svassist.core.dll.EcCoreNative;
import com.raltetor.svassist.ui.EcGUI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class DoThreadLoader extends Thread
{
	/**
	 * Set once in the static initializer by `decodeString`, so every `UIJob` created by `run`
	 * shares the same title.
	 */
	private final static String jobTitle;
	
	static
	{
		jobTitle = decodeString(127, toCharArrayXor(""));
	}
	
	DoThreadLoader()
	{
	}
	
	/**
	 * Does nothing unless a non-empty do-file option is present; the work is handed to a `UIJob`
	 * so it executes on the display thread rather than in this thread.
	 */
	public void run()
	{
		String doFile = EcCommandLineOptions.getDashDoFile(); 
		if (doFile != null && !doFile.isEmpty()) 
		{
			UIJob job = new UIJob(jobTitle)
			{
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor)
				{
					final String taskName;
					
					// Decoded anew each time the job runs; `UNKNOWN` total work is used because no
					// step count is reported to the monitor.
					taskName = decodeJobString(25, toJobCharArrayXor("")); 
					
					monitor.beginTask(taskName,IProgressMonitor.UNKNOWN);
					
					EcCoreNative nativeCore = EcCoreNative.getInstance();
					// Projects are restored, then custom views initialized, then startup scripts
					// run; `monitor.done` is reached only after all three calls return.
					nativeCore.loadPreviouslyOpenedProjects();
					EcGUI.initCustomViews();
					nativeCore.runStartupScripts(); 
					
					monitor.done();
					
					// Auto-exit needs both interactive mode and the native core's auto-exit flag;
					// otherwise the job just returns OK.
					if (EcCommandLineOptions.isInteractiveMode() && EcCoreNative.getInstance().isAutoExit())
					{
						IWorkbench workbench = PlatformUI.getWorkbench();
						// Without a workbench there is no window to close, so the job ends with
						// OK.
						if (workbench == null)
							return Status.OK_STATUS;
						final Display display = workbench.getDisplay();
	
						// `syncExec` blocks until the runnable finishes; the disposed check skips
						// closing when the display has already been torn down.
						display.syncExec(new Runnable()
						{
							public void run()
							{
								if (!display.isDisposed())
								{
									IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
									if (window != null)
									{
										window.close();
									}
								}
							}
						});
					}
					
					return Status.OK_STATUS;
				}
			};
			
			// `schedule` returns at once, so this thread's `run` finishes before the job executes.
			job.setPriority(Job.LONG);
			job.schedule();
		}
	}
	
	/**
	 * Stays null until `setArguments` is called; `P2UpdateUtil.runUpdate` treats a non-null value
	 * as a reason to report an error after provisioning.
	 */
	private static String[] arguments = null;
	
	public static void setArguments(String[] args)
	{
		DoThreadLoader.arguments = args;
	}
	
	public static String[] getArguments()
	{
		return DoThreadLoader.arguments;
	}
	
	/**
	 * Strings of two or more chars are returned as plain char arrays; only a shorter one has its
	 * first char flipped with 57.
	 */
	private static char[] toCharArrayXor(String s) {
		char chars[] = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 57;
		}
		return chars;
	}
	
	/**
	 * XORs each char in place with key XOR one of seven constants picked by index mod 7, then
	 * returns the interned result. With key 127, indices 0 and 7 both use 127^120 = 7. The passed
	 * array is modified.
	 */
	private static String decodeString(int key, char[] chars) {
		char[] c = chars;
		for (int i = 0, il = c.length; i < il; i++) {
			switch (i % 7) {
				case 0: 
					c[i] ^= key ^ 120;
					break;
				
				case 1: 
					c[i] ^= key ^ 101;
					break;
					
				case 2: 
					c[i] ^= key ^ 16;
					break;
					
				case 3: 
					c[i] ^= key ^ 109;
					break;
					
				case 4: 
					c[i] ^= key ^ 55;
					break;
					
				case 5: 
					c[i] ^= key ^ 28;
					break;
					
				default: 
					c[i] ^= key ^ 57;
					break;
			}
		}
		return new java.lang.String(c).intern();
	}
	
	// Decoder used for the job's task name
	private static char[] toJobCharArrayXor(String s) {
		char chars[] = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 10;
		}
		return chars;
	}
	
	/**
	 * Same scheme with different constants; with key 25, index 0 uses 25^67 = 90.
	 */
	private static String decodeJobString(int key, char[] chars) {
		char[] c = chars;
		for (int i = 0, il = c.length; i < il; i++) {
			switch (i % 7) {
				case 0: 
					c[i] ^= key ^ 67;
					break;
				
				case 1: 
					c[i] ^= key ^ 124;
					break;
					
				case 2: 
					c[i] ^= key ^ 5;
					break;
					
				case 3: 
					c[i] ^= key ^ 14;
					break;
					
				case 4: 
					c[i] ^= key ^ 36;
					break;
					
				case 5: 
					c[i] ^= key ^ 82;
					break;
					
				default: 
					c[i] ^= key ^ 10;
					break;
			}
		}
		return new java.lang.String(c).intern();
	}
}
