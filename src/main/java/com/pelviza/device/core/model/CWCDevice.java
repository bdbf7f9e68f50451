/*
 * Models a device reached through a named serial port. The port name is the only stored link, and
 * port details are looked up again through the subclass's getCWCPort on each connection, USB or
 * UART check. The description joins the device type with the port name. The firmware version is
 * re-read by sending a one-line RCI query_state request and parsing the reply, and the result is
 * kept in the inherited cache field.
 */
package com.pelviza.device.core.model;

import com.pelviza.device.DeviceImages;
import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.model.ports.ICWCPort;
import com.pelviza.workbench.rci.RCIResponseParser;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.groups.DeviceInformationGroup;
import com.pelviza.workbench.rci.model.RCIModels;
import com.pelviza.workbench.rci.requests.RequestQueryState;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import org.jdom.JDOMException;

public abstract class CWCDevice extends DigiDevice implements IDevice {

	public static final int DEFAULT_REBOOT_TIMEOUT = 15;

	/**
	 * Indexed by the subtype in the low four bits of the type: 1 gives "AT" and 2 gives "MCI",
	 * matching the AT and MCI subtype constants.
	 */
	public static final String[] TYPE_NAMES = {"", "AT", "MCI"};
	
	/**
	 * Runs parallel to TYPE_NAMES, so index 0 has no image.
	 */
	public static final String[] TYPE_IMAGE_KEYS = 
		{null, "IMG_OBJ_USB_PORT" ,	"IMG_OBJ_USB_PORT"};
	
	protected String comPort;
	
	protected CWCDevice(String comPort) {
		this(comPort, null);
	}
	
	protected CWCDevice(String comPort, String deviceType) {
		this.comPort = comPort;
		this.deviceType = deviceType;
	}
	
	protected CWCDevice(String comPort, String deviceType, String firmware) {
		this.comPort = comPort;
		this.deviceType = deviceType;
		this.firmware = firmware;
	}
	
	/**
	 * Only the port's name is kept, not the port object.
	 */
	public CWCDevice(ICWCPort cwcPort, String deviceType) {
		this(cwcPort.getName(), deviceType);
	}
	
	public CWCDevice(ICWCPort cwcPort, String deviceType, String firmware) {
		this(cwcPort.getName(), deviceType, firmware);
	}

	public abstract ICWCPort getCWCPort(String comPort);

	@Override
	public String[] getTypeNames() {
		return TYPE_NAMES;
	}

	@Override
	public String[] getImageKeys() {
		return TYPE_IMAGE_KEYS;
	}

	@Override
	public String getPythonPath() {
		return "/WEB/python/";
	}
	
	@Override
	public String getDeviceDescription(boolean cached) {
		// A failed lookup is ignored, and the previous deviceType stays.
		try {
			deviceType = getDeviceType(cached, 3);
		} catch (DeviceException e) {}
		// On Windows "COM3" is kept as is; elsewhere "/dev/ttyUSB0" becomes "ttyUSB0". A null
		// deviceType always takes the stripping branch.
		if (deviceType != null && System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1)
			return deviceType + "_" + comPort;
		return deviceType + "_" + comPort.replace("/dev/", "");
	}
	
	public abstract String getComPort();
	
	public abstract String getSerialConfiguration();
	
	@Override
	public URL getImageURL() {
		if (isUARTDevice())
			return DeviceImages.getImageURL("IMG_OBJ_SERIAL_PORT");
		else
			return super.getImageURL();
	}
	
	public boolean isUSBDevice() {
		// An unresolved port makes this check, and the UART and connection checks, return false.
		ICWCPort cwcPort = getCWCPort(comPort);
		if (cwcPort == null)
			return false;
		return cwcPort.isUSB();
	}
	
	public boolean isUARTDevice() {
		ICWCPort cwcPort = getCWCPort(comPort);
		if (cwcPort == null)
			return false;
		return cwcPort.isUART();
	}
	
	@Override
	public boolean isConnected() {
		ICWCPort cwcPort = getCWCPort(comPort);
		if (cwcPort == null)
			return false;
		return cwcPort.isConnected();
	}
	
	@Override
	public String getFirmwareVersion(boolean force) {
		// Without force, the cached value is returned and the device is not contacted.
		if (force == false)
			return firmware;
		
		// Cleared first, so any failure below returns null rather than a stale version.
		firmware = null;
		RequestQueryState request = new RequestQueryState();
		DeviceInformationGroup group = (DeviceInformationGroup) RCIModels.cloneGroup("device_info");
		group.addCommand(group.newCommand("firmwaresoftrevstr"));
		request.addGroup(group);
		String requestString ="<rci_request version=\"1.1\">" + request.generateRequest(IDevice.RCI_DEVICE_SUBTYPE) + "</rci_request>";  
		// Removing CR, LF and tab sends the request as a single line.
		requestString = requestString.replace("\r", "").replace("\n", "").replace("\t", "");
		
		String rciAnswer = "";
		try {
			// A failed send leaves the empty answer, which is still passed to the parser.
			rciAnswer = sendRCIRequest(requestString, 10);
		} catch (DeviceException e) {}
		RCIResponseParser parser = parseRCIAnswer(rciAnswer);
		if (parser == null)
			return firmware;

		Hashtable<String, AbstractRCICommandGroup> firmwareInfo = parser.getGroups();
		if (firmwareInfo != null 
				&& firmwareInfo.containsKey("device_info")
				&& firmwareInfo.get("device_info").getCommand("firmwaresoftrevstr") != null) {
			firmware = firmwareInfo.get("device_info").getCommand("firmwaresoftrevstr").getValue();
		}
		return firmware;
	}
	
	/**
	 * Returns the parser only when startParsing reports success; a false result, a JDOMException
	 * or an IOException all give null.
	 */
	private RCIResponseParser parseRCIAnswer(String rciAnswer) {
		RCIResponseParser parser = new RCIResponseParser(rciAnswer);
		try {
			if (parser.startParsing())
				return parser;
		} catch (JDOMException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		return null;
	}
}
