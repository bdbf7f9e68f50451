package com.pelviza.device.core.model.ports;

import com.pelviza.device.core.CWCFinder;
import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.serial.ports.utils.COMPortUtils;

import java.util.ArrayList;

/**
 * The Class CWCPort. This class handles all the behaviour of a generic cwc port.
 */
public abstract class CWCPort implements ICWCPort {
	
	/** Te type of the CWC port. */
	protected int type;
	
	/** The name of the port. */
	protected String name;
	
	/** The serial configuration object. */
	protected SerialConnectionParams serialConnectionParams;
	
	/** The port listeners. */
	protected ArrayList<ICWCPortListener> portListeners = new ArrayList<ICWCPortListener>();
	
	/**
	 * Constructor.
	 *
	 * @param name the name of the com port. This String cannot be <b>null</b>.
	 */
	protected CWCPort(String name) {
		this(name, null);
	}
	
	/**
	 * Constructor.
	 *
	 * @param name the name of the com port. This String cannot be <b>null</b>.
	 * @param serialConfig the serial configuration for the port. If this parameter is
	 * 		<b>null</b> the configuration stored in {@link CWCFinder} for the port will be used.
	 */
	protected CWCPort(String name, SerialConnectionParams serialConfig) {
		// The name must be set before setSerialConfiguration, which uses getName() as the
		// CWCFinder key.
		this.name = name;
		
		// This call is overridable and runs before any subclass constructor body; overrides must
		// cope with uninitialized subclass state.
		if (serialConfig != null)
			this.setSerialConfiguration(serialConfig);
		
		// Used only when no configuration was passed, falling back to whatever CWCFinder holds for
		// this name.
		if (serialConnectionParams == null)
			this.setSerialConfiguration(CWCFinder.getConnectionParams(name));
		
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.ICWCPort#getType()
	 */
	public int getType() {
		return this.type;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.ICWCPort#getName()
	 */
	public String getName() {
		return this.name;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.ICWCPort#getSerialConfigurationString()
	 */
	public String getSerialConfigurationString() {
		if (this.serialConnectionParams != null)
			return this.serialConnectionParams.toString();
			
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.ICWCPort#getSerialConfiguration()
	 */
	public SerialConnectionParams getSerialConfiguration() {
		return this.serialConnectionParams;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.ICWCPort#setSerialConfiguration(com.pelviza.serial.ports.SerialConnectionParams)
	 */
	public void setSerialConfiguration(SerialConnectionParams serialConfig) {
		this.serialConnectionParams = serialConfig;
		
		// Every change, including null, is also recorded in CWCFinder under the port name.
		CWCFinder.setConnectionParams(getName(), serialConfig);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.ICWCPort#isUSB()
	 */
	public boolean isUSB() {
		String comPort = getName();
		// A null or empty name returns false without querying COMPortUtils.
		if (comPort == null || comPort.length() == 0)
			return false;
		
		return COMPortUtils.isUSBPort(comPort);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.ICWCPort#isUART()
	 */
	public boolean isUART() {
		String comPort = getName();
		if (comPort == null || comPort.length() == 0)
			return false;
		
		return COMPortUtils.isUARTPort(comPort);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.ICWCPort#isConnected()
	 */
	public boolean isConnected() {
		// The OS port list is queried on every call; the name must match exactly.
		ArrayList<String> connectedPortList = COMPortUtils.getPortsList();
		return connectedPortList.contains(name);
	}
	
	/**
	 * Add a new port listener for entering/exiting in/of the handle event
	 * method.
	 *
	 * @param pl the port listener
	 */
	public synchronized void addPortListener(ICWCPortListener pl) {
		// Duplicates, judged by equals, are ignored, so a listener is notified at most once per
		// event.
		if (!this.portListeners.contains(pl))
			this.portListeners.add(pl);
	}
	
	/**
	 * Removes the port listener.
	 *
	 * @param pl the port listener
	 */
	public synchronized void removePortListener(ICWCPortListener pl) {
		if (this.portListeners.contains(pl))
			this.portListeners.remove(pl);
	}
	
	/**
	 * Runs all the port listener's handle event method.
	 *
	 * @param event the event param (String).
	 * @param type the event type
	 */
	protected synchronized void notifyDataReceived(Object event, int type) {
		// Callbacks run while holding the port lock, over a copy of the list, so a listener may add
		// or remove listeners from inside a callback.
		for (ICWCPortListener cwcListener: new ArrayList<ICWCPortListener>(this.portListeners)) {
			if (cwcListener.getSubscribedType() == ICWCPortListener.ALL_DATA_TYPE || cwcListener.getSubscribedType() == type) {
				cwcListener.dataReceived(event);
			}
		}
	}
	
	/**
	 * Notify all port listeners with the event data sent to the device.
	 * 
	 * @param event event data.
	 */
	protected synchronized void notifyDataSent(Object event) {
		for (ICWCPortListener cwcListener: new ArrayList<ICWCPortListener>(this.portListeners)) {
			// No event type is passed here, so listeners are matched against the port's own type.
			if (cwcListener.getSubscribedType() == ICWCPortListener.ALL_DATA_TYPE || cwcListener.getSubscribedType() == type) {
				cwcListener.dataSent(event);
			}
		}
	}
	
	/**
	 * Notify all listeners of the disconnection event.
	 */
	protected synchronized void notifyDisconnected() {
		// Disconnect events go to every listener regardless of subscribed type.
		for (ICWCPortListener cwcListener: new ArrayList<ICWCPortListener>(this.portListeners)) {
			cwcListener.disconnectEvent();
		}
	}
	
	/**
	 * The Class CWCDeviceInfo. This class represents the device information that we want to parse and
	 * keep in this object.
	 * 
	 * <br>This entity is returned by {@link ATPort#getDeviceInformation(int)}
	 */
	public class CWCDeviceInfo{
		/** The product name of the Device. */
		private String deviceType;
		
		/** The current firmware. */
		private String firmware;
		
		/**
		 * Instantiates a new CWC device info.
		 *
		 * @param productName the product name
		 * @param firmware the firmware
		 */
		public CWCDeviceInfo(String productName, String firmware) {
			// The product name is stored as deviceType, so getDeviceType() returns the product
			// name.
			this.deviceType = productName;
			this.firmware = firmware;
		}

		/**
		 * Gets the product name.
		 *
		 * @return the product name
		 */
		public String getDeviceType() {
			return deviceType;
		}

		/**
		 * Gets the firmware.
		 *
		 * @return the firmware
		 */
		public String getFirmware() {
			return firmware;
		}
	}
}
