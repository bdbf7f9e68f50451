package com.pelviza.device.core.model.ports;

import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.x3.X3Plugin;
import com.pelviza.workbench.x3.core.IX3PortListener;
import com.pelviza.workbench.x3.core.X3DataRouter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * The Class ATPort. This class handles all the behaviour of an AT port.
 * <p>
 * Allows connect to the CWC and read/write the output/input stream.
 * 
 * @see CWCPort
 */
public class ATPort extends CWCPort implements IX3PortListener {
	
	/**
	 * The value ends in a comma, unlike DISCONNECT_EVENT; code that matches on it must include the
	 * comma.
	 */
	public static final String DATA_RECEIVED_EVENT = "dataReceived,";
	public static final String DISCONNECT_EVENT = "disconnectEvent";
	
	/** The data router. */
	private X3DataRouter dataRouter;
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.CWCPort#CWCPort(java.lang.String)
	 */
	protected ATPort(String name) {
		// A null configuration makes CWCPort fall back to the settings stored in CWCFinder for
		// this name.
		this(name, null);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.CWCPort#CWCPort(java.lang.String, com.pelviza.serial.ports.SerialConnectionParams)
	 */
	public ATPort(String name, SerialConnectionParams serialConfig) {
		// The super constructor calls the overridden setSerialConfiguration, so the data router is
		// looked up or created before this constructor body runs. dataRouter must keep having no
		// field initializer, or that router would be reset to null.
		super(name, serialConfig);
		// Set after super so it replaces anything assigned during CWCPort construction.
		this.type = AT_PORT;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.CWCPort#getOutputStream()
	 */
	@Override
	public OutputStream getOutputStream() {
		// Every accessor goes through getDataRouter so the router is created lazily; a null router
		// yields null rather than an exception.
		X3DataRouter router = getDataRouter();
		if (router == null)
			return null;
		
		return router.getOutputStream();
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.CWCPort#getInputStream()
	 */
	@Override
	public InputStream getInputStream() {
		X3DataRouter router = getDataRouter();
		if (router == null)
			return null;
		
		return router.getInputStream();
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.CWCPort#getErrorMessage()
	 */
	@Override
	public String getErrorMessage() {
		X3DataRouter router = getDataRouter();
		if (router == null)
			return null;
		
		return router.getErrorMessage();
	}
	
	/**
	 * Gets the data router.
	 *
	 * @return the data router
	 */
	public X3DataRouter getDataRouter() {
		// The router is cached after the first lookup; only setSerialConfiguration replaces it.
		if (dataRouter != null)
			return dataRouter;
		
		// A router shared through the X3 router manager for this name and configuration is
		// preferred; a private one is created only when the manager has none.
		dataRouter = X3Plugin.getX3RouterManager().getX3Router(getName(), getSerialConfiguration());
		
		if (dataRouter == null) {
			SerialConnectionParams scp = getSerialConfiguration();
			dataRouter = new X3DataRouter(getName(), scp.baudrate, scp.dataBits, scp.stopBits, scp.parity);
		}
		
		return dataRouter;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.CWCPort#setSerialConfiguration(com.pelviza.serial.ports.SerialConnectionParams)
	 */
	@Override
	public void setSerialConfiguration(SerialConnectionParams serialConfig) {
		// super runs first so the stored configuration and CWCFinder are updated before the router
		// is replaced.
		super.setSerialConfiguration(serialConfig);
		
		// The old router is disconnected before the reference to it is dropped; the new router
		// takes over its subscriptions.
		X3DataRouter oldRouter = dataRouter;
		if (dataRouter != null)
			dataRouter.disconnect();
		
		dataRouter = X3Plugin.getX3RouterManager().getX3Router(getName(), serialConfig);
		if (dataRouter == null) {
			dataRouter = new X3DataRouter(getName(), serialConfig.baudrate, serialConfig.dataBits, serialConfig.stopBits, serialConfig.parity);
		}
		if (oldRouter != null && oldRouter.isCMDSubscribed())
			dataRouter.subscribeCMD(this);
		if (oldRouter != null && oldRouter.isPythonSubscribed())
			dataRouter.subscribePython(this);
		if (oldRouter != null && oldRouter.isUSBSubscribed())
			dataRouter.subscribeUSB(this);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.x3.core.IX3PortListener#dataReceived(java.lang.String, int)
	 */
	public void dataReceived(String data, int type) {
		// Forwarded to CWCPort, which delivers it only to listeners subscribed to this type or to
		// all data.
		notifyDataReceived(data, type);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.workbench.x3.core.IX3PortListener#disconnectEvent()
	 */
	public void disconnectEvent() {
		notifyDisconnected();
	}
	
	/**
	 * Connects the port through its data router.
	 * 
	 * @param showConsoleWindowIfNeeded flag forwarded to the data router when connecting
	 * @return true if success
	 */
	public boolean connect(boolean showConsoleWindowIfNeeded){
		// The local variable shadows the field; going through getDataRouter ensures a router
		// exists before connecting.
		X3DataRouter dataRouter = getDataRouter();
		if (dataRouter == null)
			return false;
		
		return dataRouter.connect(showConsoleWindowIfNeeded);
	}
	
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.CWCPort#connect()
	 */
	@Override
	public boolean connect() {
		return connect(false);
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.CWCPort#disconnect()
	 */
	@Override
	public void disconnect() {
		// Disconnects, then drops all three subscriptions, so a later connect starts with none.
		X3DataRouter dataRouter = getDataRouter();
		if (dataRouter != null) {
			dataRouter.disconnect();
			dataRouter.unsubscribeCMD();
			dataRouter.unsubscribePython();
			dataRouter.unsubscribeUSB();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.CWCPort#disconnectIfPossible()
	 */
	public void disconnectIfPossible() {
		X3DataRouter dataRouter = getDataRouter();
		if (dataRouter != null) {
			// Whether disconnecting is allowed is decided by the router.
			dataRouter.disconnectIfPossible();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.ports.CWCPort#isConnected()
	 */
	@Override
	public boolean isConnected() {
		// The operating system port list is checked first, so a port that has disappeared is
		// reported as disconnected without asking the router.
		if (!super.isConnected())
			return false;
		else
			return isRouterConnected(false);
	}
	
	/**
	 * Gets the device type witch is connected using this port.
	 *
	 * @param timeout the timeout to wait in case of no response
	 * @return the device type
	 */
	public String getDeviceType(int timeout) {
		X3DataRouter dataRouter = getDataRouter();
		if (dataRouter == null)
			return null;
		
		return dataRouter.getDeviceType(timeout);
	}
	
	/**
	 * Reads the current device product name, and the current device firmware.
	 * If the device information can not be read, <b>null</b> is returned.
	 * 
	 * @param timeout
	 * 		  The time to wait for the device information request.
	 * 
	 * @return the CWCDeviceInfo with the info of a device (the product name and the firmware).
	 * 
	 * @see CWCDeviceInfo
	 * 
	 */
	public CWCDeviceInfo getDeviceInformation(int timeout){
		X3DataRouter dataRouter = getDataRouter();
		if (dataRouter == null)
			return null;
		
		String productName = "";
		String firmware = "";
		
		Hashtable<String, AbstractRCICommandGroup> responses = dataRouter.getDeviceInfoRequest(timeout);
		
		if (responses == null)
			return null;
		// A missing device_info group returns null. A present group with missing or null commands
		// yields empty strings instead.
		if(responses.containsKey("device_info")){
			if (responses.get("device_info").getCommand("product") != null)
				productName = responses.get("device_info").getCommand("product").getValue();
			if(responses.get("device_info").getCommand("firmwaresoftrevstr") != null)
				firmware = responses.get("device_info").getCommand("firmwaresoftrevstr").getValue();
			
			if (productName == null)
				productName = "";
			if (firmware == null)
				firmware = "";
		}else{
			return null;
		}
		
		// CWCDeviceInfo is an inner class of CWCPort, so each instance is bound to this port.
		return new CWCDeviceInfo(productName, firmware);
	}
	
	/**
	 * Returns the current state of the CWC port.
	 * 
	 * @param showConsoleWindowIfNeeded flag forwarded to the data router when checking
	 * 			the connection
	 * @return <b>true</b> when the X3DataRouter is connected or <b>false</b> 
	 * 		otherwise
	 */
	public boolean isRouterConnected(boolean showConsoleWindowIfNeeded) {
		X3DataRouter dataRouter = getDataRouter();
		if (dataRouter == null)
			return false;
		
		return dataRouter.isConnected(showConsoleWindowIfNeeded);
	}
	
	/**
	 *  Subscribes the port to Python script execution data.
	 */
	public void subscribePython() {
		X3DataRouter dataRouter = getDataRouter();
		// This port registers itself, so the router's data arrives through dataReceived and
		// disconnectEvent.
		if (dataRouter != null)
			dataRouter.subscribePython(this);
	}
	
	/**
	 *  Subscribes the port to USB data.
	 */
	public void subscribeUSB() {
		X3DataRouter dataRouter = getDataRouter();
		if (dataRouter != null)
			dataRouter.subscribeUSB(this);
	}
	
	/**
	 *  Subscribes the port to CMD data.
	 */
	public void subscribeCMD() {
		X3DataRouter dataRouter = getDataRouter();
		if (dataRouter != null)
			dataRouter.subscribeCMD(this);
	}
	
	/**
	 * Checks if the port is subscribed to USB data.
	 *
	 * @return <b>true</b> if the port is subscribed to USB data, <b>false</b>
	 * 	otherwise.
	 */
	public boolean isUSBSubscribed() {
		X3DataRouter dataRouter = getDataRouter();
		if (dataRouter == null)
			return false;
		
		return dataRouter.isUSBSubscribed();
	}
	
	/**
	 * Checks if is python subscribed.
	 *
	 * @return true, if is python subscribed
	 */
	public boolean isPythonSubscribed() {
		X3DataRouter dataRouter = getDataRouter();
		if (dataRouter == null)
			return false;
		
		return dataRouter.isPythonSubscribed();
	}
	
	/**
	 * Checks if is cMD subscribed.
	 *
	 * @return true, if is cMD subscribed
	 */
	public boolean isCMDSubscribed() {
		X3DataRouter dataRouter = getDataRouter();
		if (dataRouter == null)
			return false;

		return dataRouter.isCMDSubscribed();
	}
	
	/**
	 * Unsubscribes the port to USB data.
	 */
	public void unsubscribeUSB() {
		X3DataRouter dataRouter = getDataRouter();
		if (dataRouter != null)
			dataRouter.unsubscribeUSB();
	}
	
	/**
	 * Unsubscribes the port to Python script execution data.
	 */
	public void unsubscribePython() {
		X3DataRouter dataRouter = getDataRouter();
		if (dataRouter != null)
			dataRouter.unsubscribePython();
	}
	
	/**
	 * Unsubscribes the port to CMD data
	 */
	public void unsubscribeCMD() {
		X3DataRouter dataRouter = getDataRouter();
		if (dataRouter != null)
			dataRouter.unsubscribeCMD();
	}
	
	/**
	 * Defines whether to filter the Python output in the CMD data.
	 * 
	 * @param value <code>true</code> to activate filtering, <code>false</code> otherwise.
	 */
	public void setPythonFilterInCMD(boolean value) {
		X3DataRouter dataRouter = getDataRouter();
		if (dataRouter != null)
			dataRouter.setPythonFilterInCMD(value);
	}
	
	/**
	 * Defines whether to filter the USB output in the CMD data.
	 * 
	 * @param value <code>true</code> to activate filtering, <code>false</code> otherwise.
	 */
	public void setUSBFilterInCMD(boolean value) {
		X3DataRouter dataRouter = getDataRouter();
		if (dataRouter != null)
			dataRouter.setUSBFilterInCMD(value);
	}
}
