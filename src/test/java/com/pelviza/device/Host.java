/*
 * Keeps one OSGi framework in a static field so that all test classes in the JVM share a single
 * host. The first call makes a temporary folder for framework storage and the instance area,
 * builds the framework through Atomos and starts it. Every call then looks up the bundle named
 * DevicePlugin.PLUGIN_ID.
 */
package com.pelviza.device;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/** Starts the plug-in's host (Equinox through Atomos, from the class path) once per JVM. */
public final class Host {

	/**
	 * Null until the first start. The method is synchronized, so concurrent callers cannot build
	 * two frameworks.
	 */
	private static Framework framework;

	private Host() {
	}

	public static synchronized Bundle start() throws Exception {
		if (framework == null) {
			Path dir = Files.createTempDirectory("host");
			Map<String, String> config = new HashMap<>();
			config.put("org.osgi.framework.storage", dir.resolve("osgi").toString());
			// onFirstInit empties any storage found in the folder when the framework is first
			// initialised.
			config.put("org.osgi.framework.storage.clean", "onFirstInit");
			config.put("gosh.args", "--nointeractive");
			config.put("osgi.instance.area", dir.resolve("workspace").toUri().toString());
			framework = Atomos.newAtomos().newFramework(config);
			framework.start();
		}
		// If no installed bundle has the plug-in's symbolic name, an IllegalStateException
		// follows.
		for (Bundle bundle : framework.getBundleContext().getBundles())
			if (DevicePlugin.PLUGIN_ID.equals(bundle.getSymbolicName()))
				return bundle;
		throw new IllegalStateException("the plug-in is not installed in the host");
	}
}
