package com.pelviza.device.core.model.ports;

import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.workbench.mci.MCIPlugin;
import com.pelviza.workbench.mci.core.ATMCIFrame;
import com.pelviza.workbench.mci.core.IChannelListener;
import com.pelviza.workbench.mci.core.MCIDevice;
import com.pelviza.workbench.mci.core.MCIFrame;
import com.pelviza.workbench.mci.core.MCISession;
import com.pelviza.workbench.mci.core.STDIOMCIFrame;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * A port backed by a shared MCI session. It receives frames from the session as a channel listener
 * and relays them to its port listeners.
 */
public class MCIPort extends ATPort implements IChannelListener{

	private MCISession session;
	
	private int remotePort;
	
	/**
	 * Class constructor.
	 * 
	 * @param name
	 */
	protected MCIPort(String name)
	{
		this(name, 3, null);
	}
	
	/**
	 * Class constructor.
	 * 
	 * @param name
	 * @param remotePort
	 */
	protected MCIPort(String name, int remotePort)
	{
		this(name, remotePort, null);
	}
	
	/**
	 * Creates a new MCIPort object given a COM port name.
	 * 
	 * @param name
	 * @param params
	 */
	public MCIPort(String name, int remotePort, SerialConnectionParams params)
	{
		super(name, params);
		setRemotePort(remotePort);
		this.type = MCI_PORT;
	}
	
	/**
	 * Returns the Output stream to send or write data
	 * 
	 * @return an OutputStream, or null if the port is not opened
	 */
	public OutputStream getOutputStream(){
		return getMCISession()==null ? null : getMCISession().getOutputStream();
	}
	
	/**
	 * Returns the Input stream to receive data from the port
	 * 
	 * @return an InputStream, or null if it is closed or still not opened
	 */
	public InputStream getInputStream(){
		return getMCISession()==null ? null : getMCISession().getInputStream();
	}
	
	/**
	 * Returns the MCI Session bound to this port
	 * 
	 * @return
	 */
	public MCISession getMCISession()
	{
		if(session!=null)
			return session;
		
		// The session is fetched lazily from the shared sessions manager and cached. Only
		// setSerialConfiguration looks it up again, so later changes to name or remote port do
		// not pick a different session.
		session = MCIPlugin.getMCISessionsManager().getMCISession(getName(), this.remotePort, getSerialConfiguration());
		
		return session;
	}
	
	private void setRemotePort(int remotePort)
	{
		// The remote port must be stored before the session lookup, because getMCISession() passes
		// this.remotePort to the sessions manager when no session is cached yet.
		this.remotePort = remotePort;
		MCISession session = getMCISession();
		if(session!=null)
			session.setRemotePort(remotePort);
	}
	
	/**
	 * Sets the serial configuration of the port, stopping the running session
	 * 
	 * @param params the serial connection parameters
	 */
	public void setSerialConfiguration(SerialConnectionParams params){
		super.setSerialConfiguration(params);
		MCISession session = getMCISession();
		if(session!=null && session.isRunning())
			session.closeSessionAndStop();
		this.session = MCIPlugin.getMCISessionsManager().getMCISession(getName(), this.remotePort, params);
	}
	
	/**
	 * Opens the port with the current configured parameters
	 * 
	 * @return true if the session is running, false otherwise
	 */
	public boolean connect() {
		MCISession session = getMCISession();
		if(session==null)
			return false;
		if(session.isRunning()){
			session.addChannelListener(this);
			return true;
		}
		// This tries start() first, then accepts a session that is running anyway, then falls back
		// to reSynchronize(). The channel listener is registered only when one of these succeeds,
		// so a failed connect leaves no listener attached.
		if(session.start() || getMCISession().isRunning() || getMCISession().reSynchronize()){
			session.addChannelListener(this);
			return true;
		}
		return false;
	}
	
	/**
	 * Closes the port
	 */
	public void disconnect() {
		MCISession session = getMCISession();
		if(session==null)
			return;
		// If the session is not running, nothing is done and the channel listener stays
		// registered.
		if(session.isRunning()){
			session.removeChannelListener(this);
			session.closeSessionAndStop();
		}
	}

	/**
	 * Closes the port only if it is not used by any other process
	 */
	public void disconnectIfPossible() {
		// Channel frames stop being forwarded once no port listeners remain. The session itself is
		// closed only when the manager also reports no active process on it.
		if(portListeners==null || portListeners.size() == 0)
			session.removeChannelListener(this);
		
		if(!MCIPlugin.getMCISessionsManager().hasActiveProcess(getMCISession()) && (portListeners==null || portListeners.size() == 0))
			disconnect();
	}
	
	/**
	 * Returns the error message, if any, caused during the attempt to open the port
	 * 
	 * @return
	 */
	public String getErrorMessage(){
		MCISession session = getMCISession();
		if(session==null)
			return null;
		return session.getErrorMessage();
	}

	/**
	 * Returns whether the port is opened and ready to read/write
	 * 
	 * @return true if the port is opened, false otherwise
	 */
	public boolean isConnected() {
		MCISession session = getMCISession();
		if(session==null || !session.isRunning())
			return false;
		return true;
	}

	/**
	 * Registers a listener to this port
	 * 
	 * @param listener
	 */
	public synchronized void addPortListener(ICWCPortListener listener) {
		super.addPortListener(listener);
		// The process key is the listener name followed by the port name. removePortListener
		// builds the same key, so both must stay in step.
		if(!MCIPlugin.getMCISessionsManager().hasProcess(session, listener.getName() + getName()))
			MCIPlugin.getMCISessionsManager().addProcessToSession(session, listener.getName() + getName());
	}
	
	/**
	 * Unregisters a listener from this port
	 * 
	 * @param listener
	 */
	public synchronized void removePortListener(ICWCPortListener listener) {
		super.removePortListener(listener);
		if(getMCISession() != null){
			MCIPlugin.getMCISessionsManager().removeProcessFromSession(getMCISession(), listener.getName() + getName());
		}
	}
	
	/**
	 * Returns the device type
	 * 
	 * @param timeout
	 * @return
	 */
	public String getDeviceType(int timeout){
		MCISession session = getMCISession();
		if(session==null)
			return null;
		MCIDevice device = MCIPlugin.getMCIDevicesManager().getMCIDevice(session);
		if(device==null)
			return null;
		String result = device.getDeviceType(timeout);
		// Each query releases the port afterwards if nothing else is using it, so a one-off query
		// does not keep the session open.
		disconnectIfPossible();
		return result;
	}
	
	/**
	 * Returns the Device Information Model
	 * 
	 * @param timeout
	 * @return
	 */
	public CWCDeviceInfo getDeviceInformation(int timeout){
		MCISession session = getMCISession();
		if(session==null)
			return null;
		MCIDevice device = MCIPlugin.getMCIDevicesManager().getMCIDevice(session);
		if(device==null)
			return null;
		String deviceType = "";
		String firmware = "";
		Hashtable<String, AbstractRCICommandGroup> result = device.getDeviceInfoRequest(timeout);
		// A reply without a device_info group yields null. Missing or null product and firmware
		// values become empty strings.
		if(result!=null && result.containsKey("device_info")){
			if(result.get("device_info").getCommand("product")!=null)
				deviceType = result.get("device_info").getCommand("product").getValue();
			if(result.get("device_info").getCommand("firmwaresoftrevstr")!=null)
				firmware = result.get("device_info").getCommand("firmwaresoftrevstr").getValue();
			
			if(deviceType == null) deviceType = "";
			if(firmware == null) firmware = "";
			
		}
		else{
			disconnectIfPossible();
			return null;
		}
		disconnectIfPossible();
		return new CWCDeviceInfo(deviceType, firmware);
	}
	
	/**
	 * Returns the MCI Version
	 * 
	 * @param timeout
	 * @return
	 */
	public String getMCIVersion(int timeout){
		MCISession session = getMCISession();
		if(session==null)
			return null;
		MCIDevice device = MCIPlugin.getMCIDevicesManager().getMCIDevice(session);
		if(device==null)
			return null;
		String result = device.getMCIVersion(timeout);
		disconnectIfPossible();
		return result;
	}

	public void disconnectEvent() {
		// Port listeners are notified before this port detaches from the session.
		this.notifyDisconnected();
		if(getMCISession() != null)
			getMCISession().removeChannelListener(this);
	}
	
	@Override
	public void frameReceived(MCIFrame frame) {
		// Invalid frames are dropped silently and are never passed to port listeners.
		if(!frame.isValid())
			return;
		this.notifyDataReceived(new String(frame.getPayload()), frame.getChannel());
	}

	@Override
	public void frameSent(MCIFrame frame) {
		this.notifyDataSent(frame);
	}

	@Override
	public void errorOnProtocol(String description) {
		//Nothing to do.
	}

	@Override
	public int getSubscribedChannel() {
		return -1;
	}
	
	/**
	 * Send a STDIN message to the corresponding device
	 * 
	 * @param message
	 */
	public void sendSTDINMessage(String message){
		STDIOMCIFrame frame = STDIOMCIFrame.newSTDINFrame(message);
		MCISession session = getMCISession();
		if(session!=null)
			session.writeFrame(frame);
	}
	
	/**
	 * Send an AT command
	 * 
	 * @param command
	 */
	public void sendATCommand(String command){
		ATMCIFrame frame = ATMCIFrame.newCurrentPortMessage(command);
		MCISession session = getMCISession();
		if(session!=null)
			session.writeFrame(frame);
	}

}
