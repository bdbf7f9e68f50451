// Replacement for the maker's workbench plug-in, which cannot be had: a plain singleton.
package com.pelviza.workbench;

public class WorkbenchPlugin {

	private static final WorkbenchPlugin plugin = new WorkbenchPlugin();

	public static WorkbenchPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the time (seconds) to move the given number of bytes through a Device Cloud
	 * server: one minute plus one second per KiB.
	 */
	public int getiDigiTransferTimeout(long size) {
		return 60 + (int) (size / 1024);
	}
}
