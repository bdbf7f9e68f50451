package com.pelviza.device.core.model.ports;

import com.pelviza.device.core.CWCFinder;
import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.serial.ports.utils.COMPortUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class used to manage instances of CWC Ports (AT and MCI).
 * <p> This class stores an instances of each CWC port.
 * <p> Will create a pool of these instances witch will contains only an instance
 * of each port (maximum). 
 *
 * @see ATPort
 * @see MCIPort
 */
public class CWCPortManager {
	
	/** The {@link ICWCPort} list. */
	private static HashMap<String, ICWCPort> cwcPorts;
	
	/**
	 * Inits the cwc port. Creates an instance in the pool of the port witch is
	 * given by the params.
	 *
	 * @param port the port
	 * @param baudrate the baudrate
	 * @param dataBits the data bits
	 * @param stopBits the stop bits
	 * @param parity the parity
	 * @param type the type (in this case both available types: {@link ICWCPort#AT_PORT} and 
	 * 		{@link ICWCPort#MCI_PORT}).
	 */
	private static void initCWCPorts(String port, int baudrate, int dataBits, int stopBits, int parity, int type) {
		ICWCPort portToAdd;
		
		switch (type) {
		
		case ICWCPort.AT_PORT:
			// AT ports take only the serial settings.
			portToAdd = new ATPort(port, new SerialConnectionParams(baudrate, dataBits, stopBits, parity));
			break;
		case ICWCPort.MCI_PORT:
			portToAdd = new MCIPort(port, 3, new SerialConnectionParams(baudrate, dataBits, stopBits, parity));
			break;
		default:
			// An unknown type, including NO_TYPE, adds nothing to the pool.
			portToAdd = null;
			return;
		}
		
		if(cwcPorts == null)
			cwcPorts = new HashMap<String, ICWCPort>();

		// put replaces any earlier instance with this name.
		cwcPorts.put(port, portToAdd);
	}
	
	/**
	 * Gets the cwc port. Gets the first port with the given name we can find in the pool of instances witch 
	 * matches with the given params. If none we can match we'll return <code>null</code>.
	 * 
	 * @param portName the port name
	 * @param serialConnectionParams the serial connection params
	 * @param type The type of port, from {@link ICWCPort}.
	 * 			<code>CWCPort.AT_PORT</code> or <code>CWCPort.MCI_PORT</code>
	 * @return the cwc port (could be <code>AT</code> type or <code>MCI</code> type
	 * depending on the value of the type param)
	 */
	public static ICWCPort getCWCPort(String portName, SerialConnectionParams serialConnectionParams, int type) {
		// Fall back to the stored parameters of the port when none are given
		if (serialConnectionParams == null)
			serialConnectionParams = CWCFinder.getConnectionParams(portName);
		// If serial parameters can't be taken from CWCFinder use the default USB ones
		if (serialConnectionParams == null)
			serialConnectionParams = COMPortUtils.USB_SERIAL_PARAMS;
				
		// Only names currently listed as USB or UART ports are served; any other name returns null
		// without touching the pool.
		ArrayList<String> list = COMPortUtils.getUSBPortsList();
		if (list.contains(portName)) {
			return getCWCPort(portName, serialConnectionParams.baudrate, serialConnectionParams.dataBits, serialConnectionParams.stopBits, serialConnectionParams.parity, type);
		} else {
			list = COMPortUtils.getUARTPortsList();
			if (list.contains(portName))
				return getCWCPort(portName, serialConnectionParams.baudrate, serialConnectionParams.dataBits, serialConnectionParams.stopBits, serialConnectionParams.parity, type);
		}
		
		return null;
	}
	
	/**
	 * Gets the cwc port. Gets the first port with the given name we can find in the pool of instances witch 
	 * matches with the given params. If none we can match we'll return <code>null</code>.
	 * 
	 * @param port the port
	 * @param baudrate the baudrate
	 * @param dataBits the data bits
	 * @param stopBits the stop bits
	 * @param parity the parity
	 * @param type The type of port, from {@link ICWCPort}.
	 * 			<code>CWCPort.AT_PORT</code> or <code>CWCPort.MCI_PORT</code>
	 * @return the cwc port (could be <code>AT</code> type or <code>MCI</code> type
	 * depending on the value of the type param)
	 */
	public static ICWCPort getCWCPort(String port, int baudrate, int dataBits, int stopBits, int parity, int type) {
		ICWCPort portToReturn = null;
		
		// A port is created only when its name is absent; an existing entry of another type is not
		// replaced.
		if (cwcPorts == null || cwcPorts.size() == 0 || !cwcPorts.containsKey(port)) {
			initCWCPorts(port, baudrate, dataBits, stopBits, parity, type);
		}
		
		// Reached with an empty pool when the first request used an unknown type.
		if (cwcPorts == null || cwcPorts.size() == 0)
			return null;
		
		portToReturn = cwcPorts.get(port);
		// NO_TYPE returns whatever is pooled under the name, or null, with no type or
		// configuration check.
		if (type == ICWCPort.NO_TYPE)
			return portToReturn;
		
		// Matches only when the pooled port has the requested type; on a mismatch the call returns
		// null and the pooled port stays.
		if(portToReturn != null && portToReturn.getType() == type) {
			// Compares against the "baud,data,stop,parity" form, e.g. 115200, 8, 1, 0 gives
			// "115200,8,1,0".
			if(portToReturn.getSerialConfigurationString().equals(baudrate + "," + dataBits + "," + stopBits + "," + parity)) {
				return portToReturn;
			} else {
				// The same instance is disconnected and reconfigured, so every holder of this port
				// sees the new settings.
				portToReturn.disconnect();
				portToReturn.setSerialConfiguration(new SerialConnectionParams(baudrate, dataBits, stopBits, parity));
			}
				
		} else {
			return null;
		}
		
		return portToReturn;
	}
	
	/**
	 * Gets the {@link ATPort} with the given name.
	 * @param portName The name of the port to return, COM32, etc.
	 * @param serialConnParams The serial configuration params, baudrate, databits...
	 * @return the {@link ATPort}, or <code>null</code> if not available
	 */
	public static ATPort getATPort(String portName, SerialConnectionParams serialConnParams) {
		ICWCPort returnValue = getCWCPort(portName, serialConnParams, ICWCPort.AT_PORT);
		if (returnValue == null)
			return null;
		
		// The type is checked before the cast so a mismatched pooled port yields null instead of a
		// ClassCastException.
		if (returnValue.getType() == ICWCPort.AT_PORT)
			return (ATPort) returnValue;
		else 
			return null;
		
	}
	
	/**
	 * Gets the {@link MCIPort} with the given name.
	 * @param portName The name of the port to return, COM32, etc.
	 * @param serialConnParams The serial configuration params, baudrate, databits...
	 * @return the {@link MCIPort}, or <code>null</code> if not available
	 */
	public static MCIPort getMCIPort(String portName, SerialConnectionParams serialConnParams) {
	
		ICWCPort returnValue = getCWCPort(portName, serialConnParams, ICWCPort.MCI_PORT);
		if (returnValue == null)
			return null;
		
		if (returnValue.getType() == ICWCPort.MCI_PORT)
			return (MCIPort) returnValue;
		else 
			return null;
	}
	
	/**
	 * Removes the {@link CWCPort} given by param from the current pool.
	 * @param port the port to delete
	 */
	public static void removeCWCPort(ICWCPort port) {
		if(port == null || cwcPorts == null)
			return;
		
		// Removed by name only. The port is not disconnected, and the next request for this name
		// creates a new instance.
		cwcPorts.remove(port.getName());
	}
}
