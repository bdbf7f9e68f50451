// Replacement for the maker's RCI plug-in, which cannot be had: a plain singleton.
package com.pelviza.workbench.rci;

import java.io.File;

public class RCIPlugin {

	private static final RCIPlugin plugin = new RCIPlugin();

	public static RCIPlugin getDefault() {
		return plugin;
	}

	/** Returns the plug-in's working folder, ending with a separator. */
	public String getWorkingDirectory() {
		File dir = new File(System.getProperty("java.io.tmpdir"), "com.pelviza.workbench.rci");
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}
}
