/*
 * Perspective factory that hands the whole initial page layout to `EcGUI.initLayout`.
 */
package com.raltetor.svassist.application;

import com.raltetor.svassist.ui.EcGUI;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory 
{
	public void createInitialLayout(IPageLayout layout)
	{
		EcGUI.initLayout(layout);
	}
}
