package com.pelviza.device;

import java.net.URL;
import java.util.HashMap;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * This class is used to handle the DeviceImages and provide a storage facility for them.
 */
public class DeviceImages {
	/**
	 * Declares the object to store the images on the plugin
	 */
	private static HashMap<String, URL> imageRegistry;
	
	/**
	 * Declares the path used for the images 
	 */
	private static final String pathPreffix = "icons/";
	
	/**
	 * Declares miscellaneous images path
	 */
	private static final String OBJ = "obj16/";
	
	// definitions for miscellaneous
	public static final String OBJ_DIGI_DEVICE 		= pathPreffix + OBJ + "network.png";
	/**
	 * Paths are relative to the bundle root, e.g. "icons/obj16/idigi_icon.png".
	 */
	public static final String OBJ_IDIGI_DEVICE 	= pathPreffix + OBJ + "idigi_icon.png";
	public static final String OBJ_SERIAL_PORT 		= pathPreffix + OBJ + "serial_port.gif";
	public static final String OBJ_USB_PORT 		= pathPreffix + OBJ + "usb_port.gif";

	// definitions for miscellaneous
	public static final String IMG_OBJ_DIGI_DEVICE 		= "IMG_OBJ_DIGI_DEVICE";
	public static final String IMG_OBJ_IDIGI_DEVICE 	= "IMG_OBJ_IDIGI_DEVICE";
	public static final String IMG_OBJ_SERIAL_PORT 		= "IMG_OBJ_SERIAL_PORT";
	public static final String IMG_OBJ_USB_PORT 		= "IMG_OBJ_USB_PORT";

	/**
	 * Initializes the map. Use variables corresponding to the IDs.
	 * @return a map storing the images
	 */
	public synchronized static HashMap<String, URL> initializeImageRegistry() {
		// The map must exist before declareImages runs, because declareRegistryImage writes
		// straight into imageRegistry; swapping these two steps throws a NullPointerException. The
		// check repeats under the lock, so the map is filled only once.
		if (imageRegistry == null) {
			imageRegistry = new HashMap<String, URL>();
			declareImages();
		}
		return imageRegistry;
	}
	
	/**
	 * Retrieves a URL object which contains the image for the given image key.
	 * <p>CHECK IF THE IMAGE KEY TO RETRIEVE EXISTS ON THE IMAGE REGISTRY! .</p>
	 * <p>Use variables corresponding to the IDs.</p>
	 * @param key of the image object to retrieve
	 * @return a URL object which contains the image corresponding to the given 
	 * image key. Returns null if the key does not exist in the image registry
	 * map or the URL link is broken.
	 */
	public static URL getImageURL(String key) {
		return getImageRegistry().get(key);
	}
	
	/**
	 * Retrieves the image registry (map) which holds the images of this plugin 
	 * using the image key (one of the IMG_ defined as static on this class).
	 * <p>DOESNT CHECK IF THE IMAGE KEY TO RETRIEVE EXISTS ON THE IMAGE 
	 * REGISTRY! .</p>
	 */
	public synchronized static HashMap<String, URL> getImageRegistry() {
		// Runs under the same lock as initializeImageRegistry, so no caller sees the map before it
		// is filled.
		if (imageRegistry == null) {
				initializeImageRegistry();
		}
		return imageRegistry;
	}


	/**
	 * This method creates the references to each single image referencing them
	 * in the image registry 
	 */
	private static void declareImages() {
		// Each IMG_ key is bound to its path here; a new image needs both constants and a line
		// here.
		declareRegistryImage(IMG_OBJ_DIGI_DEVICE, OBJ_DIGI_DEVICE);
		declareRegistryImage(IMG_OBJ_IDIGI_DEVICE, OBJ_IDIGI_DEVICE);
		declareRegistryImage(IMG_OBJ_SERIAL_PORT, OBJ_SERIAL_PORT);
		declareRegistryImage(IMG_OBJ_USB_PORT, OBJ_USB_PORT);
	}
	
	/**
	 * Creates the url to the image referenced on the path in the plugin and puts
	 * it into the given image registry (map) declaring a key to find it later.
	 * If the image does not exist, it will declare the image but the URL will be
	 * null. Use the method {@link DeviceImages#getImageURL(String)} to obtain the 
	 * image URL corresponding to the given key.
	 * <p>Use variables corresponding to the IDs.</p>
	 * 
	 * @param key of the image to find in the registry
	 * @param path of the image on the plug-in
	 */
	private static final void declareRegistryImage(String key, String path) {
		URL url = null;
		// If the bundle is not available, no lookup happens and the key maps to null.
		Bundle bundle = Platform.getBundle(DevicePlugin.PLUGIN_ID);
		if (bundle != null)
			url = FileLocator.find(bundle, new Path(path), null);
		// The key is stored even when the URL is null, so a present key does not mean the image
		// was found.
		imageRegistry.put(key, url);
	}
	
}
