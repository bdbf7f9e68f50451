/*
 * Finds devices that speak the AT or MCI protocols on serial ports chosen in the Eclipse instance
 * preferences, and remembers the serial settings that worked for each port. discoverATDevices and
 * discoverMCIDevices fill cached USB and UART lists. They do this by calling getATDevice or
 * getMCIDevice for each selected port. Those scan the port, trying the default serial
 * configurations on UART ports, then read the device information and build the model object. A
 * successful scan saves the port's settings under the "uartConf" key for that port; a failed one
 * removes the port from CWCPortManager. The static errorMessage is shared by every scan method and
 * is reset at the start of each, so it reflects only the latest call.
 */
package com.pelviza.device.core;

import com.pelviza.device.core.model.ATDevice;
import com.pelviza.device.core.model.CWCDevice;
import com.pelviza.device.core.model.MCIDevice;
import com.pelviza.device.core.model.ports.ATPort;
import com.pelviza.device.core.model.ports.CWCPort.CWCDeviceInfo;
import com.pelviza.device.core.model.ports.CWCPortManager;
import com.pelviza.device.core.model.ports.MCIPort;
import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.x3.core.X3DataRouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

public class CWCFinder {
	
	/**
	 * Display suffixes tag a port name with its kind, so setSelectedCOMPortsListToScan can sort a
	 * mixed list back into the USB and UART preferences; for example "COM3 <USB>" is stored as
	 * "COM3**" in the USB list.
	 */
	public static final String USB_SUFFIX = " <USB>";
	public static final String UART_SUFFIX = " <UART>";
	
	// Keys
	public static final String PORTS_SEPARATOR = "**";
	/**
	 * Both selection preferences hold port names joined by PORTS_SEPARATOR, and readers split them
	 * with the regex "\\*\\*".
	 */
	public static final String PREF_NAME_SELECTED_USB_PORTS = "selectedUSBPorts"; //$NON-NLS-N$
	public static final String PREF_NAME_SELECTED_UART_PORTS = "selectedUARTPorts"; //$NON-NLS-N$
	/**
	 * The per-port key is this prefix plus the port name, for example "uartConfCOM1", and its
	 * value is baudrate, data bits, stop bits and parity joined by PORTS_SEPARATOR.
	 */
	public static final String PREF_PREFIX_UART_CONF = "uartConf"; //$NON-NLS-N$
	/**
	 * "all" selects every port COMPortUtils currently reports for that kind, while "none" or an
	 * empty value selects no port.
	 */
	public static final String ALL_PORTS = "all"; //$NON-NLS-N$
	public static final String NONE_PORTS = "none"; //$NON-NLS-N$
	
	/**
	 * A device counts as MCI-capable when this raw command gets a non-null reply.
	 */
	public static final String IS_MCI_COMMAND = "AT&MCI?";
					 
	/**
	 * Per-kind caches are returned as they are while non-empty and force is false, so an empty
	 * result is always rescanned.
	 */
	private ArrayList<ATDevice> atUsbDevices = new ArrayList<ATDevice>();
	private ArrayList<ATDevice> atUartDevices = new ArrayList<ATDevice>();
	
	private ArrayList<MCIDevice> mciUsbDevices = new ArrayList<MCIDevice>();
	private ArrayList<MCIDevice> mciUartDevices = new ArrayList<MCIDevice>();
	
	/**
	 * Created lazily by getDevicePluginPrefNode.
	 */
	private static InstanceScope scope = null;
	
	/**
	 * Static, so it is shared across all instances and holds the message from the last failed
	 * step.
	 */
	private static String errorMessage = "";
	
	public static String getErrorMessage(){
		return errorMessage;
	}
	
	/**
	 * Discovers and fills the AT model device list.
	 * 
	 * @param force if true forces the discover and ignore the cached list.
	 * 
	 * @return the list of AT devices found.
	 */
	public ArrayList<ATDevice> discoverATDevices(boolean force){
		// Copying the USB cache into a new list keeps addAll from appending the UART devices into
		// the cached USB list.
		ArrayList<ATDevice> devices = new ArrayList<ATDevice>(discoverATUsbDevices(force));
		devices.addAll(discoverATUartDevices(force));
		return devices;
	}

	/**
	 * Discovers and fills the MCI model device list.
	 * 
	 * @param force if true forces the discover and ignore the cached list.
	 * 
	 * @return the list of MCI devices found.
	 */
	public ArrayList<MCIDevice> discoverMCIDevices(boolean force){
		ArrayList<MCIDevice> devices = new ArrayList<MCIDevice>(discoverMCIUsbDevices(force));
		devices.addAll(discoverMCIUartDevices(force));
		return devices;
	}
	
	public CWCDevice getCWCDevice (String port){
		return getCWCDevice (port, true);
	}
	
	/**
	 * Only result 0 from scanCWCPort, meaning an AT connection was made, yields a device; the port
	 * is already connected, so getATDevice skips its own scan.
	 */
	public CWCDevice getCWCDevice (String port, boolean getID){
		CWCDevice d = null;
		int mciType = scanCWCPort(port);
		if(mciType == -1)
			return d;
		switch(mciType){
		case 0:
			 d = getATDevice(port, false, getID);
			break;
		}
		return d;
	}
	
	public ATDevice getATDevice (String port, boolean scanPort){
		return getATDevice (port, scanPort, true);
	}
	
	/**
	 * Gets the AT device information from the given port.
	 * 
	 * @param port The port name.
	 * @param scanPort if true performs the scan in the port.
	 * @return The AT device model information.
	 */
	public ATDevice getATDevice (String port, boolean scanPort, boolean getID){
		errorMessage = "";
		// getConnectionParams saves the USB defaults for a port that has no stored configuration,
		// so the first lookup also writes preferences.
		ATPort p = CWCPortManager.getATPort(port, getConnectionParams(port));
		// With scanPort false the port is queried as it is, without connection attempts.
		if (p == null || (scanPort && !scanATPort(p)) )
			return null;
		CWCDeviceInfo di = getATDeviceInPort(p);
		// A reply with an empty device type is treated as no device.
		if (di == null || di.getDeviceType().length() == 0)
			return null;
		ATDevice d = new ATDevice(p, di.getDeviceType(), di.getFirmware());
		if(getID)
			d.getDeviceID(true);
		return d;
	}	
	
	public MCIDevice getMCIDevice (String port, boolean scanPort){
		return getMCIDevice (port, scanPort, true);
	}
	
	/**
	 * Gets the MCI device information from the given port.
	 * 
	 * @param port The port name.
	 * @param scanPort if true performs the scan in the port.
	 * @return The MCI device model information.
	 */
	public MCIDevice getMCIDevice (String port, boolean scanPort, boolean getID){
		errorMessage = "";
		MCIPort p = CWCPortManager.getMCIPort(port, getConnectionParams(port));
		if (p == null)
			return null;
		if (scanPort){
			int type = scanMCIPort(p);
			// Only 1, a confirmed MCI device, continues; 0 and -1 drop the port.
			if (type != 1){
				CWCPortManager.removeCWCPort(p);
				return null;
			}
		}
		CWCDeviceInfo di = getMCIDeviceInPort(p);
		if (di == null || di.getDeviceType().length() == 0)
			return null;
		MCIDevice d = new MCIDevice(p, di.getDeviceType(), di.getFirmware());
		if(getID)
			d.getDeviceID(true);
		return d;
	}
	
	/**
	 * Returns 0 when an AT connection succeeds and -1 otherwise, including for a null port, with
	 * errorMessage holding the reason.
	 */
	public static int scanCWCPort(String port){
		errorMessage = "";
		if(port == null)
			errorMessage = "Invalid pecified port.";
		else{
			ATPort p = CWCPortManager.getATPort(port, getConnectionParams(port));
			if (p != null && scanATPort(p))
				return 0;
			else
				CWCPortManager.removeCWCPort(p);
		}
		return -1;
	}
	
	public static boolean scanATPort(ATPort port){
		errorMessage = "";
		if(port == null){
			errorMessage = "Invalid specified port";
			return false;
		}
		// The candidates are the defaults minus the port's current configuration, which the loop
		// tries first; with defaults A, B, C and a port set to B, the order is B, A, C.
		ArrayList<SerialConnectionParams> params = new ArrayList<SerialConnectionParams>();
		params.addAll(COMPortUtils.getDefaultConnectionParamsList());
		if(params.contains(port.getSerialConfiguration()))
			params.remove(port.getSerialConfiguration());
		Iterator<SerialConnectionParams> it = params.iterator(); 
		ATPort p = port;
		boolean connected = false;
		// Try the remaining default serial configurations until one connects (UART only).
		while (p != null){
			connected = p.connect(false);
			if(connected){
				errorMessage = "";
				break;
			}
			else
				errorMessage = p.getDataRouter().getErrorMessage();
			// USB ports get a single attempt because their serial settings are not varied.
			if(p.isUSB())
				break;
			if(!connected && it.hasNext()){
				p = CWCPortManager.getATPort(p.getName(), it.next());
			}else if(!it.hasNext())
				break;
			if(connected)
				break;
		}
		// The configuration that connected is stored for the next lookup of this port name.
		if(connected)
			setConnectionParams(p.getName(), p.getSerialConfiguration());
		else
			CWCPortManager.removeCWCPort(p);
		return connected;
	}
	
	
	/**
	 * Returns 1 when the MCI session is running, AT&MCI? is answered or resynchronisation
	 * succeeds, 0 when a connection was made but the command failed without a timeout, and -1
	 * otherwise. The fallback over serial configurations matches scanATPort.
	 */
	public static int scanMCIPort(MCIPort port){
		errorMessage = "";
		int result = -1;
		if(port == null){
			errorMessage = "Invalid pecified port.";
			return -1;
		}
		
		ArrayList<SerialConnectionParams> params = new ArrayList<SerialConnectionParams>();
		params.addAll(COMPortUtils.getDefaultConnectionParamsList());
		if(params.contains(port.getSerialConfiguration()))
			params.remove(port.getSerialConfiguration());
		Iterator<SerialConnectionParams> it = params.iterator(); 
		
		MCIPort p = port;
		boolean connected = false;
		while (p != null){
			// A session that is already running counts as connected without sending any command.
			connected = p.getMCISession().isRunning();
			if(!connected){
				if (p.getDataRouter().connect(true)){
					connected = p.getDataRouter().sendRAWATCommand(IS_MCI_COMMAND, true) != null;
					
					// A timeout message leaves the result at -1, while any other failure after
					// connecting sets it to 0.
					String msg = p.getDataRouter().getErrorMessage().trim();
					if(connected)
						result = 1;
					else if(!msg.startsWith("Timeout while executing command AT&MCI?"))
						result = 0;
				}else {
					errorMessage = p.getDataRouter().getErrorMessage();
					// When the data router cannot connect, the existing MCI session is asked to
					// resynchronise instead.
					connected = p.getMCISession().reSynchronize();
					if(connected){
						connected = true;
						result = 1;
						errorMessage = "";
					}else
						result = -1;
				}
			}else
				result = 1;
			if(connected){
				// The connection only counts, for saving settings and ending the loop, once a
				// version string comes back.
				String version= p.getMCIVersion(5);
				connected =  version != null;
			}
			if(p.isUSB())
				break;
			if(!connected && it.hasNext()){
				p = CWCPortManager.getMCIPort(p.getName(), it.next());
			}else if(!it.hasNext())
				break;
			if(connected)
				break;
		}
		if (connected)
			setConnectionParams(p.getName(), p.getSerialConfiguration());
		else
			CWCPortManager.removeCWCPort(p);
		return result;
	}
	public static String getATDeviceTypeInPort(ATPort p){
		CWCDeviceInfo di = getATDeviceInPort(p);
		if(di!=null) 
			return di.getDeviceType();
		return null;
	}
	
	/**
	 * Retries the device-information query over the remaining default configurations on UART
	 * ports; the settings are saved only when a non-empty device type is returned, and the result
	 * may be null.
	 */
	public static CWCDeviceInfo getATDeviceInPort(ATPort p){
		if(p == null) 
			return null;
		ArrayList<SerialConnectionParams> params = new ArrayList<SerialConnectionParams>();
		params.addAll(COMPortUtils.getDefaultConnectionParamsList());
		if(params.contains(p.getSerialConfiguration()))
			params.remove(p.getSerialConfiguration());
		Iterator<SerialConnectionParams> it = params.iterator(); 
		
		CWCDeviceInfo di = null;
		do{
			if(p != null)
				di = p.getDeviceInformation(5);
			if(p.isUSB())
				break;
			if(di == null && it.hasNext()){
				p = CWCPortManager.getATPort(p.getName(), it.next());
			}else if(!it.hasNext())
				break;
		}while(di == null && p != null);
		if(di != null && di.getDeviceType().length() > 0)
			setConnectionParams(p.getName(), p.getSerialConfiguration());
		return di;
	}
	
	public static String getMCIDeviceTypeInPort(MCIPort p){
		CWCDeviceInfo di = getMCIDeviceInPort(p);
		if(di!=null) 
			return di.getDeviceType();
		return null;
	}
	
	/**
	 * Same fallback as getATDeviceInPort, but it queries the MCI port.
	 */
	public static CWCDeviceInfo getMCIDeviceInPort(MCIPort p){
		if(p == null) 
			return null;
		ArrayList<SerialConnectionParams> params = new ArrayList<SerialConnectionParams>();
		params.addAll(COMPortUtils.getDefaultConnectionParamsList());
		if(params.contains(p.getSerialConfiguration()))
			params.remove(p.getSerialConfiguration());
		Iterator<SerialConnectionParams> it = params.iterator(); 
		
		CWCDeviceInfo di = null;
		do{
			di = p.getDeviceInformation(5);
			if(p.isUSB())
				break;
			if(di == null && it.hasNext()){
				p = CWCPortManager.getMCIPort(p.getName(), it.next());
			}else if(!it.hasNext())
				break;
		}while(di == null && p != null);
		if(di != null && di.getDeviceType().length() > 0)
			setConnectionParams(p.getName(), p.getSerialConfiguration());
		return di;
	}

	/*************** INTERNAL METHODS ***************/
	
	private ArrayList<ATDevice> discoverATUsbDevices(boolean force){
		// The cache is reused only when it is non-empty and force is false; otherwise it is
		// cleared and refilled from the USB selection.
		if (!atUsbDevices.isEmpty() && !force) {
			return atUsbDevices;
		} else {
			atUsbDevices.clear();
			fillATDevicesList(atUsbDevices, getSelectedUSBPortsToScan());
			return atUsbDevices;
		}
	}
	
	private ArrayList<MCIDevice> discoverMCIUsbDevices(boolean force){
		if (!mciUsbDevices.isEmpty() && !force) {
			return mciUsbDevices;
		} else {
			mciUsbDevices.clear();
			fillMCIDevicesList(mciUsbDevices, getSelectedUSBPortsToScan());
			return mciUsbDevices;
		}
	}
	
	private ArrayList<ATDevice> discoverATUartDevices(boolean force){
		if (!atUartDevices.isEmpty() && !force) {
			return atUartDevices;
		} else {
			atUartDevices.clear();
			fillATDevicesList(atUartDevices, getSelectedUARTPortsToScan());
			return atUartDevices;
		}
	}
	
	private ArrayList<MCIDevice> discoverMCIUartDevices(boolean force){
		if (!mciUartDevices.isEmpty() && !force) {
			return mciUartDevices;
		} else {
			mciUartDevices.clear();
			fillMCIDevicesList(mciUartDevices, getSelectedUARTPortsToScan());
			return mciUartDevices;
		}
	}
	

	/**
	 * A null port array adds nothing; each port is fully scanned, and ports that yield no device
	 * are skipped.
	 */
	private void fillATDevicesList(ArrayList<ATDevice> dl, String[] ports) {
		if(ports == null)
			return;
		if(dl == null)
			dl = new ArrayList<ATDevice>();
		for (int i = 0; i < ports.length; i++) {
			ATDevice d = getATDevice (ports[i], true);
			if(d!=null)
				dl.add(d);
		}
		
	}
	/**
	 * Connects first if needed, and returns true only when AT&MCI? gets a non-null reply.
	 */
	private static boolean isMCIDevice(X3DataRouter r){
		if(r == null)
			return false;
		if((r.isConnected(true) || r.connect(true)) && r.sendRAWATCommand(IS_MCI_COMMAND, true) != null)
			return true;
		return false;
	}
	public static boolean isMCIDevice (ATPort p){
		if(p == null)
			return false;
		return isMCIDevice(p.getDataRouter());
	}
	
	private void fillMCIDevicesList(ArrayList<MCIDevice> dl, String[] ports) {
		if(ports == null)
			return;
		if(dl == null)
			dl = new ArrayList<MCIDevice>();
		for (int i = 0; i < ports.length; i++) {
			MCIDevice d = getMCIDevice (ports[i], true);
			if(d!=null)
				dl.add(d);
		}
	}
	
	/**
	 * Returns an array with the name of selected COM ports to scan in 
	 * Preference Page.
	 * @return the selected port names, or null if none is selected.
	 */
	public static String[] getSelectedCOMPortsToScan() {
		// Returns null when nothing is selected, unlike the UART and USB variants, which return an
		// empty array.
		ArrayList<String> com = getSelectedCOMPortsListToScan();
		if(com.size() == 0)
			return null;
		return com.toArray(new String[com.size()]);		
	}
	
	/**
	 * Names come from both preferences without suffixes, so a name selected in both lists appears
	 * twice.
	 */
	public static ArrayList<String> getSelectedCOMPortsListToScan() {
		ArrayList<String> com = getSelectedUARTPortsListToScan(false);
		com.addAll(getSelectedUSBPortsListToScan(false));
		Collections.sort(com);
		return com;
	}
	
	public static ArrayList<String> getSelectedUARTPortsListToScan(boolean addSuffix) {
		return getSelectedPortsListToScan(PREF_NAME_SELECTED_UART_PORTS, addSuffix);
	}
	
	public static ArrayList<String> getSelectedUSBPortsListToScan(boolean addSuffix) {
		return getSelectedPortsListToScan(PREF_NAME_SELECTED_USB_PORTS, addSuffix);
	}
	
	public static ArrayList<String> getSelectedPortsListToScan(String pref, boolean addSuffix) {
		// Reads from the "com.pelviza.device" node, with "none" as the default when the key is
		// absent.
		String port = Platform.getPreferencesService().getString("com.pelviza.device", 
				pref, NONE_PORTS, null);
		ArrayList<String> ports = new ArrayList<String>();
		String [] p = null;
		// For "COM1**COM3**", split gives ["COM1", "COM3"], because String.split drops trailing
		// empty strings.
		if (port == null || port.length() == 0 || port.equals(NONE_PORTS)) 
			p = new String[0];
		else if(port.equals(ALL_PORTS)){
			// For any other preference key, p stays null and becomes an empty array below.
			if(pref.equals(PREF_NAME_SELECTED_UART_PORTS))
				p = COMPortUtils.getCOMPorts();
			else if(pref.equals(PREF_NAME_SELECTED_USB_PORTS))
				p = COMPortUtils.getUSBPorts();
		}else 
			p = port.split("\\*\\*");
		if(p == null)
			p = new String[0];
		for (int i = 0; i < p.length; i++) {
			ports.add(addSuffix ? p[i] + getSuffix(pref) : p[i]);
		}
		Collections.sort(ports);
		return ports;
	}
	
	private static String getSuffix(String selectedPortsPrefKey) {
		if(selectedPortsPrefKey.equals(PREF_NAME_SELECTED_UART_PORTS))
			return UART_SUFFIX;
		else if(selectedPortsPrefKey.equals(PREF_NAME_SELECTED_USB_PORTS))
			return USB_SUFFIX; 
		return "";
	}


	public static String[] getSelectedUARTPortsToScan() {
		ArrayList<String> com = getSelectedUARTPortsListToScan(false);
		if(com.size() == 0)
			return new String[0];
		return com.toArray(new String[com.size()]);		
	}
	
	public static String[] getSelectedUSBPortsToScan() {
		ArrayList<String> com = getSelectedUSBPortsListToScan(false);
		if(com.size() == 0)
			return new String[0];
		return com.toArray(new String[com.size()]);		
	}
	
	/**
	 * Entries carrying neither suffix are ignored. For example, ["COM3 <USB>", "COM1 <UART>"]
	 * stores USB "COM3**" and UART "COM1**", and a kind with no entries stores "none". Flush
	 * failures are swallowed.
	 */
	public static void setSelectedCOMPortsListToScan(ArrayList<String> listPorts) {
		String portsUART = "";
		String portsUSB = "";
		if(listPorts == null || listPorts.size() == 0){
			portsUART = NONE_PORTS;
			portsUSB = NONE_PORTS;
		}else{
			for (String p: listPorts) {
				int i = p.indexOf(USB_SUFFIX);
				if(i != -1)
					portsUSB += p.substring(0, i) + PORTS_SEPARATOR;
				else{
					i = p.indexOf(UART_SUFFIX);
					if(i != -1)
						portsUART += p.substring(0, i) + PORTS_SEPARATOR;
				}
			}
		}
		if(portsUART.length() == 0)
			portsUART = NONE_PORTS; 
		if(portsUSB.length() == 0)
			portsUSB = NONE_PORTS;
		getDevicePluginPrefNode().put(
				PREF_NAME_SELECTED_USB_PORTS, portsUSB);
		getDevicePluginPrefNode().put(
				PREF_NAME_SELECTED_UART_PORTS, portsUART);

		try {
			getDevicePluginPrefNode().flush();
		} catch (BackingStoreException ex) {
			// Do nothing.
		}
	}
	
			
	/**
	 * With no stored value, USB_SERIAL_PARAMS is saved and returned. Otherwise the four integers
	 * are parsed in the order setConnectionParams writes them, and a malformed value throws from
	 * parseInt or from indexing the array.
	 */
	public static SerialConnectionParams getConnectionParams(String portName){
		String val = Platform.getPreferencesService().getString(
				"com.pelviza.device",
				PREF_PREFIX_UART_CONF + portName,
				"", null);
		SerialConnectionParams scp = null;
		if(val == null || val.length() == 0){
			scp = COMPortUtils.USB_SERIAL_PARAMS;
			setConnectionParams(portName, scp);
		}else{
			String [] p = val.split("\\*\\*");
			scp = new SerialConnectionParams(
					Integer.parseInt(p[0]),
					Integer.parseInt(p[1]),
					Integer.parseInt(p[2]),
					Integer.parseInt(p[3])
					);
		}
		return scp;

	}
	
	public static void setConnectionParams(String portName, SerialConnectionParams scp){
		// For example, baudrate 115200, 8 data bits, 1 stop bit and parity 0 give
		// "115200**8**1**0".
		String val = scp.baudrate + PORTS_SEPARATOR + scp.dataBits + PORTS_SEPARATOR + 
				scp.stopBits + PORTS_SEPARATOR + scp.parity;
		getDevicePluginPrefNode().put(
				PREF_PREFIX_UART_CONF + portName,val);
		try {
			getDevicePluginPrefNode().flush();
		} catch (BackingStoreException ex) {
			// Do nothing.
		}
	}
	
	/**
	 * Every preference write in this class goes through this node, and the InstanceScope is built
	 * on the first call.
	 */
	public static IEclipsePreferences getDevicePluginPrefNode() {
			if(scope == null)
				scope = new InstanceScope(); 
			return scope.getNode("com.pelviza.device");
		}
	
}
