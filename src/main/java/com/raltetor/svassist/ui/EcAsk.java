package com.raltetor.svassist.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Questions to the user.
 */
public class EcAsk {

	/** @return true when the user answers yes */
	public static boolean askYesNo(String title, String message) {
		// Blocks until answered; with no active shell the dialog has no parent.
		return MessageDialog.openQuestion(Display.getDefault().getActiveShell(), title, message);
	}
}
