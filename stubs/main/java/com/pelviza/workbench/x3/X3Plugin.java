// Replacement for the maker's X3 plug-in, which cannot be had: a plain static singleton holding the router manager.
package com.pelviza.workbench.x3;

public class X3Plugin {

	private static final X3RouterManager routerManager = new X3RouterManager();

	public static X3RouterManager getX3RouterManager() {
		return routerManager;
	}
}
