/*
 * Checks that Perspective.createInitialLayout adds the project explorer, outline and problems
 * views in that order, each placed against the editor area.
 */
package com.raltetor.svassist.application;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.ui.IPageLayout;
import org.junit.Test;

public class PerspectiveTest {

	@Test
	public void layoutPlacesTheDefaultViewsAroundTheEditorArea() {
		final List<String> placed = new ArrayList<String>();
		// A dynamic proxy acts as the page layout. getEditorArea returns the editor area id, and
		// each addView call must name that id as its reference part and records its view id. Every
		// other call returns null.
		IPageLayout layout = (IPageLayout) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IPageLayout.class }, (proxy, method, args) -> {
					if (method.getName().equals("getEditorArea")) {
						return IPageLayout.ID_EDITOR_AREA;
					}
					if (method.getName().equals("addView")) {
						assertEquals(IPageLayout.ID_EDITOR_AREA, args[3]);
						placed.add((String) args[0]);
					}
					return null;
				});

		new Perspective().createInitialLayout(layout);

		assertEquals(Arrays.asList(IPageLayout.ID_PROJECT_EXPLORER, IPageLayout.ID_OUTLINE, IPageLayout.ID_PROBLEM_VIEW),
				placed);
	}
}
