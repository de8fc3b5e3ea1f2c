/*
 * Closes the active workbench window when the command runs, and keeps a static int array that
 * starts with one zero element.
 */
package com.raltetor.svassist.application.cmd;

import com.raltetor.svassist.common.commands.EcBaseCmdHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class ExitCmd extends EcBaseCmdHandler {
    
    static {
        // Allocates only if the array is unset; slots has no initializer, so this value is kept
        // through class initialization.
        if (getSlots() == null) {
            setSlots(new int[1]);
        }
    }

    @Override
    public Object baseExecute(ExecutionEvent event, IProgressMonitor monitor) throws ExecutionException {
        
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
        
        // Closing the shell closes the window itself.
        window.getShell().close();         
    	
    	return null;
    }

    private static int[] slots;

    /**
     * Replaces the one array shared by every use of the class.
     */
    public static void setSlots(int[] slots) {
        ExitCmd.slots = slots;
    }

    public static int[] getSlots() {
        return slots;
    }
}
