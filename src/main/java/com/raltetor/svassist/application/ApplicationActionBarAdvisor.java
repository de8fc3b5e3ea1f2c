package com.raltetor.svassist.application;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

    // Actions - important to allocate these only in makeActions, and then use
    // them in the fill methods. This ensures that the actions aren't recreated
    // when fillActionBars is called with FILL_PROXY.

    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

	private ActionFactory.IWorkbenchAction saveAsAction;
	private ActionFactory.IWorkbenchAction saveAllAction;
	private ActionFactory.IWorkbenchAction backwardHistoryAction;
	private ActionFactory.IWorkbenchAction forwardHistoryAction;


	/**
	 * makeActions override need to register actions that will be shared between
	 * contributions (i.e. internal actions and eclipse provided actions) with register(IAction).
	 * 
	 */
	@SuppressWarnings("restriction")
	protected void makeActions(final IWorkbenchWindow window) {
		
		saveAsAction = ActionFactory.SAVE_AS.create(window);
		register(saveAsAction);
		
		String[] args = DoThreadLoader.getArguments();
		
		saveAllAction = ActionFactory.SAVE_ALL.create(window);
		register(saveAllAction);
		
		backwardHistoryAction = ActionFactory.BACKWARD_HISTORY.create(window);
		register(backwardHistoryAction);
		
		forwardHistoryAction = ActionFactory.FORWARD_HISTORY.create(window);
		register(forwardHistoryAction);
		
		
		if (null != args) {
			TimerThread.handleArguments(args);
		}
		
	}

	/**
	 * fillMenuBar is called when menu bar should be changed.
	 * Nothing is added to the menu bar here.
	 * 
	 */
	@SuppressWarnings("restriction")
	protected void fillMenuBar(IMenuManager menuBar) {
		
	}
}
