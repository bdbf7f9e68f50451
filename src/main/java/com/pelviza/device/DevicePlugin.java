package com.pelviza.device;

import com.pelviza.addp.client.AddpSyncClient;
import com.pelviza.device.core.AddpFinder;
import com.pelviza.device.core.CWCFinder;
import com.pelviza.device.core.IDigiFinder;
import com.pelviza.device.core.model.IDevice;
import com.pelviza.workbench.WorkbenchPlugin;
import com.pelviza.workbench.mci.core.MCIDevice;

import java.io.File;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The plugin class for Device Cloud device visualization.
 */
public class DevicePlugin extends Plugin {
	// Constants.
	
	/** The plugin ID. */
	public static final String PLUGIN_ID 	= "com.pelviza.device";	
	
	/** The timeout factor for file transfers. */
	private static final double TRANSFER_TIMEOUT_FACTOR	= 0.5;
	
	/** The maximum timeout for file transfers (in seconds). */
	private static final int TRANSFER_MAX_TIMEOUT		= 600;
	
	/** The minimum timeout for file transfers (in seconds). */
	private static final int TRANSFER_MIN_TIMEOUT		= 30;
	
	/** 
	 * The maximum time for upgrader tasks, including the transfer timeout
	 * (in seconds).
	 */
	private static final int UPGRADE_MAX_TIMEOUT = 720;
	
	/** 
	 * The additional time for upgrader tasks added to the transfer timeout 
	 * (in seconds).
	 */	
	private static final int UPGRADE_MIN_TIMEOUT = 120;
	
	// Variables.
	
	/** The plugin single instance. */
	private static DevicePlugin plugin;
	
	/** The plugin ADDP synchronous client. */
	private static AddpSyncClient addpSyncClient;
	
	/** The ADDP devices finder singleton. */
	private static AddpFinder addpFinder;
	
	/** The iDigi device finder singleton. */
	private static IDigiFinder iDigiFinder;
	
	/** The CWC device finder singleton. */
	private static CWCFinder cwcFinder;
	
	/**
	 * @see Plugin#start(BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getDefault returns null until start has run and again once stop has cleared it.
		plugin = this;
	}

	/**
	 * @see Plugin#stop(BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the singleton instance of the Device Cloud plugin.
	 * 
	 * @return The singleton instance of the Device Cloud plugin.
	 */
	public static DevicePlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Returns the ADDP synchronous client unique instance.
	 * 
	 * @return ADDP synchronous client unique instance.
	 */
	public static AddpSyncClient getAddpSyncClient() {
		// Created on first use and kept for the life of the class; stop does not clear it.
		if (addpSyncClient == null) {
			addpSyncClient = new AddpSyncClient();
		}
		return addpSyncClient;
	}
	
	/**
	 * Returns the ADDP devices finder unique instance.
	 * 
	 * @return The ADDP devices finder unique instance.
	 */
	public static AddpFinder getAddpFinder() {		
		if (addpFinder == null)	{
			addpFinder = new AddpFinder();
		}		
		return addpFinder;
	}
	
	/**
	 * Returns the iDigi devices finder singleton instance.
	 * 
	 * @param serverURL	The iDigi server URL.
	 * @param username The iDigi server username.
	 * @param password The iDigi server password.
	 * @param timeout The iDigi server connection timeout.
	 * 
	 * @return The iDigi devices finder
	 * 
	 */
	public static IDigiFinder getiDigiFinder(String serverURL, String username, String password, int timeout) {
		// The finder is rebuilt only when compareiDigiConfig returns false for the given URL,
		// username and password; timeout is not compared, so a new timeout alone keeps the old
		// finder.
		if (iDigiFinder == null || (!iDigiFinder.compareiDigiConfig(serverURL, username, password))) {
			iDigiFinder = new IDigiFinder(serverURL, username, password, timeout);
		}
		return iDigiFinder;
	}
	
	/**
	 * Returns the CWC finder singleton. 
	 * 
	 * @return The CWC devices finder.
	 * 
	 */
	public static CWCFinder getCWCFinder() {		
		
		if (cwcFinder == null)	{
			cwcFinder = new CWCFinder();
		}		
		return cwcFinder;
	}
	
	/**
	 * Converts an old format ID into an ID to be used with device cloud.
	 * 
	 * <p>If ID is shorter than 32 digits, 0's will be added to the left
	 * of ID.</p>
	 * 
	 * <p>Old format may be xxxxxxyyyyyy (12 digits), where xxxxxx is a
	 * per-version value maintained temporarily for legacy and yyyyyy is
	 * the MAC address.</p>
	 * 
	 * <p>FFFF is inserted between xxxxxx and yyyyyy. If the ID already
	 * contains a '-' it is returned without being divided. Correct ID will
	 * be xxxxxxFFFFyyyyyy padded with 0's to 32 HEX digits, divided in
	 * groups of 8 separated by a '-'</p>
	 * 
	 * @param oldID		Old format ID.
	 * @param ftd		Whether the device is a USB UART device, in which
	 * 					case the fourth digit is set to '1'.
	 * 
	 * @return		New format of ID. Correct in case old 
	 * 				format is compatible. Otherwise it will 
	 * 				be equal to oldID.
	 */
	public static String formatID(String oldID, boolean ftd)
	{	
		if (oldID == null)
			return "";
		
		// Temporary solution to format old ID to new format of ID.
		if (oldID.length() == 12)
		{	
			// A 12-character ID such as "ABCDEF123456" becomes "ABCDEFFFFF123456", then is padded
			// and split into "00000000-00000000-ABCDEFFF-FF123456".
			String tempID = oldID.substring(0,6);
			tempID += "FFFF";
			tempID += oldID.substring(6);
			oldID = tempID;
		}
		if (oldID.length() < 32)
		{
			int numZeros = 32 - oldID.length();
			for (int z = 0; z < numZeros; z++)
				oldID = "0" + oldID;
		}
		// Divide ID in groups of 8 separated with '-'
		StringBuilder finalID = new StringBuilder();
		int index = 0;
		// Padding runs before this check, so an ID with a '-' is still padded but neither split
		// nor marked by ftd. Without a '-', only the first 32 characters are kept.
		if (oldID.indexOf("-") == -1)
		{	
			for (int i = 0; i < 4; i++, index +=8)
			{
				finalID.append(oldID.substring(index, index + 8));
				if (i < 3)
					finalID.append("-");
			}
			if (ftd)
				finalID = finalID.replace(3, 4, "1");
			oldID = finalID.toString();
		}
		return oldID;
	}
	
	/**
	 * Returns the maximum transfer timeout for the given device and file.
	 * 
	 * @param file The file to transfer. 
	 * @param device The target device.
	 * 
	 * @return The maximum timeout for the transfer.
	 */
	public static int getMaxTransferTimeout(File file, IDevice device) {
		int timeout = TRANSFER_MAX_TIMEOUT;
		// A null file gives the 600 s maximum for every device type.
		if (file != null)
			return getMaxTransferTimeout(file.length(), device);
		return timeout;
	}
	
	/**
	 * Returns the maximum transfer timeout for the given device and number of
	 * bytes.
	 * 
	 * @param size The number of bytes to transfer.
	 * @param device The target device.
	 * 
	 * @return The maximum timeout for the transfer.
	 */
	public static int getMaxTransferTimeout(long size, IDevice device) {
		int timeout = TRANSFER_MAX_TIMEOUT;
		// device must not be null; its type is read before any other step.
		switch (device.getType()) {
			case IDevice.SCI_DEVICE_TYPE:
				// This value comes straight from the workbench and is not clamped here.
				timeout = WorkbenchPlugin.getDefault().getiDigiTransferTimeout(size);
				break;
			case IDevice.MCI_DEVICE_TYPE: {
				timeout = MCIDevice.getMaxTransferTimeout(size);
				timeout = Math.min(timeout, TRANSFER_MAX_TIMEOUT);
			}
				break;
			case IDevice.RCI_DEVICE_TYPE:
			case IDevice.TRANSPORT_DEVICE_TYPE:
			case IDevice.LINUX_GATEWAY_DEVICE_TYPE:
			case IDevice.AT_DEVICE_TYPE:
				if (size > 0) {
					// convert from bytes to seconds
					timeout = (int)(size * TRANSFER_TIMEOUT_FACTOR / 1000) + 1;
					timeout = Math.max(timeout, 40);
					timeout = Math.min(timeout, TRANSFER_MAX_TIMEOUT);
				}
				break;
			default:
				timeout = Math.min(40, TRANSFER_MAX_TIMEOUT);
		}
		
		return timeout;
	}
	
	/**
	 * Returns the maximum upgrade timeout for the given device and firmware.
	 * 
	 * @param firmware The firmware to upgrade. 
	 * @param device The target device.
	 * 
	 * @return The maximum timeout for the upgrade.
	 */
	public static int getMaxUpgradeTimeout(File firmware, IDevice device) {
		int timeout = getMaxTransferTimeout(firmware, device);
		
		switch (device.getType()) {
			case IDevice.SCI_DEVICE_TYPE:
				timeout += UPGRADE_MIN_TIMEOUT;
				break;
			case IDevice.MCI_DEVICE_TYPE: {
				// This replaces the transfer time computed above instead of adding to it.
				timeout = MCIDevice.getMaxUpgradeTimeout(firmware);
			}	break;
			case IDevice.RCI_DEVICE_TYPE:
			case IDevice.TRANSPORT_DEVICE_TYPE:
			case IDevice.LINUX_GATEWAY_DEVICE_TYPE:
			case IDevice.AT_DEVICE_TYPE:
				timeout += UPGRADE_MIN_TIMEOUT;
				break;
			default:
				timeout += UPGRADE_MIN_TIMEOUT;
				break;
		}
		// UPGRADE_MIN_TIMEOUT is added, not used as a floor; the floor is 130 and the ceiling 720.
		// A 1,000,000-byte firmware on type 1 gives 501 + 120 = 621 s; a null firmware gives 600 +
		// 120 = 720.
		timeout = Math.max(timeout, 130);
		return Math.min(timeout, UPGRADE_MAX_TIMEOUT);
	}
}
