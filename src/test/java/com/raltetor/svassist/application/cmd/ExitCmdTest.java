/*
 * Checks that running ExitCmd with an event whose context names an active window disposes that
 * window's shell.
 */
package com.raltetor.svassist.application.cmd;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.Test;

public class ExitCmdTest {

	@Test
	public void exitClosesTheActiveWindowsShell() throws Exception {
		final Shell shell = new Shell(Display.getDefault());
		// The window proxy answers only getShell, with a real SWT shell. Every other method
		// returns null.
		IWorkbenchWindow window = (IWorkbenchWindow) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWorkbenchWindow.class },
				(proxy, method, args) -> method.getName().equals("getShell") ? shell : null);
		// The evaluation context carries the window under the active-workbench-window source name,
		// which is how handlers read it from the event.
		EvaluationContext context = new EvaluationContext(null, new Object());
		context.addVariable(ISources.ACTIVE_WORKBENCH_WINDOW_NAME, window);

		new ExitCmd().execute(new ExecutionEvent(null, Collections.emptyMap(), null, context));

		assertTrue(shell.isDisposed());
	}
}
