/*
 * Routes each command execution to the subclass's baseExecute, passing a fresh NullProgressMonitor
 * so subclasses can take a monitor even though no progress is shown.
 */
package com.raltetor.svassist.common.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Base of the application's command handlers: runs {@link #baseExecute} with a monitor.
 */
public abstract class EcBaseCmdHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		return baseExecute(event, new NullProgressMonitor());
	}

	/**
	 * Whatever this returns becomes the result of execute.
	 */
	public abstract Object baseExecute(ExecutionEvent event, IProgressMonitor monitor) throws ExecutionException;
}
