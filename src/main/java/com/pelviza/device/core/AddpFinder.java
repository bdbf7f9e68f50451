package com.pelviza.device.core;

import com.pelviza.addp.client.AddpSyncClient;
import com.pelviza.addp.devices.Device;
import com.pelviza.device.DevicePlugin;
import com.pelviza.device.core.model.AddpDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used to discover ADDP devices that are present on all
 * network interfaces of the system.
 */
public class AddpFinder {

	/**
	 * List of ADDP devices obtained in last execution of the
	 * <code>discoverAddpDevices</code> method.
	 */
	private ArrayList<AddpDevice> addpDevices;

	/**
	 * Default class constructor which instantiates an <code>AddpFinder</code> object.
	 */
	public AddpFinder() {
		addpDevices = new ArrayList<AddpDevice>();
	}

	/**
	 * This method discovers the ADDP devices in the LAN, and returns an array of
	 * <code>AddpDevice</code> with the discovered devices.
	 * @param force Determines if set of devices must be refreshed or this 
	 * 			method should return previous found devices.
	 * @return The array of <code>AddpDevice</code> discovered in ADDP service
	 */
	public ArrayList<AddpDevice> discoverAddpDevices(boolean force) {
		AddpSyncClient addpSyncClient;

		// The cached list is returned unless force is set; an empty result always triggers a new
		// search. The same list object is cleared and refilled, so callers holding it see later
		// results.
		if (!addpDevices.isEmpty() && !force)
			return addpDevices;
		addpDevices.clear();
		HashMap<Device, String> netMap = new HashMap<Device, String>();
		List<Device> deviceList = new ArrayList<Device>();

		String iFace = "lo";
		addpSyncClient = DevicePlugin.getAddpSyncClient();
		List<Device> list = addpSyncClient.ADDPStartSyncSearch();

		// This list will contain the discovered devices with data not null
		List<Device> listToAdd = new ArrayList<Device>();

		// Check duplicated use same MAC address criteria
		for (int i = 0; i < list.size(); i++){
			Device d = list.get(i);
			boolean found = false;
			boolean isNullAddress = !(((d.getHardware() != null) && (d.getHardware().trim().length() != 0)) 
					|| ((d.getIpAddress() != null) || (d.getName() != null && ! d.getName().trim().equals(""))));
			for (int j = 0; j < listToAdd.size(); j++) {
				if (!isNullAddress) {
					// Duplicates are matched by MAC address first, then by device ID when that ID
					// is non-empty.
					found = d.getMacAddress().equals(listToAdd.get(j).getMacAddress());
					if (found)
						break;
					if (d.getDeviceId() != null && d.getDeviceId().length() > 0) {
						found = d.getDeviceId().equals(listToAdd.get(j).getDeviceId());
						if (found)
							break;
					}
				} else {
					// A device with blank hardware, null IP address and blank name is dropped.
					break;
				}
			}
			if (!found && !isNullAddress)
				listToAdd.add(d);
		}
		deviceList.addAll(listToAdd);
		// create the HashMap with pairs Device - Interface
		for (int i = 0; i < listToAdd.size(); i++){
			if (listToAdd.get(i) != null){
				netMap.put(listToAdd.get(i),iFace);
			}
		}
		for( Iterator<Device> it = deviceList.iterator(); it.hasNext(); ) {
			// Order follows the search result, minus dropped and duplicate devices.
			addpDevices.add(new AddpDevice(it.next(), ""));
		}

		return addpDevices;
	}
}
