/*
 * Models a gateway reached over SSH: configuration, state, autostart, network, XBee and raw
 * requests go through one cached SSHRCIHandler, and a null or false handler result becomes a
 * DeviceException carrying the handler's error message. Process and file operations instead open a
 * fresh ch.ethz.ssh2 Connection per call, authenticate with login and password, run one shell
 * command with single-quoted arguments, read its standard output through getOutput and parse it
 * with regular expressions. Uploads and downloads use SCP over the same kind of per-call
 * connection. downloadFolder combines getFileList and downloadFile recursively, and checks with
 * isWithin that every local path stays below the chosen destination.
 */
package com.pelviza.device.core.model;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.Session;

import com.pelviza.device.core.DeviceException;
import com.pelviza.workbench.rci.SSHRCIHandler;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.AbstractRCISCIHandler;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.MeshElement;
import com.pelviza.workbench.rci.model.RemoteFile;
import com.pelviza.workbench.rci.model.RemoteFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gateway device whose connection settings (ip, login, password, sshPort) are read on every remote
 * call, so changing them takes effect on the next operation.
 */
public class LinuxGatewayDevice extends EthernetDevice implements IDevice {
	public static final String DEFAULT_USER = "python";
	public static final String DEFAULT_PASSWORD = "dbps";
	/**
	 * Returned unchanged by getPythonPath, whatever the device reports.
	 */
	public static final String DEFAULT_PYTHON_PATH = "/userfs/WEB/python";
	
	protected String login;
	protected String password;
	/**
	 * Used by validateConnection and by every per-call Connection below; the RCI handler is built
	 * without it.
	 */
	protected int sshPort;
	/**
	 * Only stored, returned and compared in equals in this class.
	 */
	protected int tcpTimeout;
	
	/**
	 * Leaves device type, login and password null and takes the inherited default port and
	 * timeouts.
	 */
	public LinuxGatewayDevice(String ip){
		this(ip, null, null, null);
	}
	
	public LinuxGatewayDevice(String ip, String deviceType, String login, String password){
		this(ip, deviceType, login, password, DEFAULT_SCP_PORT, DEFAULT_TCP_TIMEOUT, DEFAULT_REBOOT_TIMEOUT);
	}
	
	public LinuxGatewayDevice(String ip, String deviceType, String login, String password, int sshPort, int tcpTimeout, int rebootTimeout) {
		super();
		// The type is fixed here, whatever deviceType argument is given; deviceType is kept as a
		// separate cached value.
		this.type = LINUX_GATEWAY_DEVICE_TYPE;
		this.deviceType = deviceType;
		this.ip = ip;
		this.login = login;
		this.password = password;
		this.sshPort = sshPort;
		this.tcpTimeout = tcpTimeout;
		this.rebootTimeout = rebootTimeout;
	}
	
	@Override
	public String getIp(boolean force){
		// The force flag is ignored; the address given at construction (or set later on the
		// inherited field) is returned as is.
		return ip;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean equals = super.equals(obj);
		if (!equals)
			return false;
		if (!(obj instanceof LinuxGatewayDevice))
			return false;
		LinuxGatewayDevice gatewayDev = (LinuxGatewayDevice)obj;
		// With refresh false, getDeviceType in this class returns the cached field, so comparing
		// two devices sends no request to either of them.
		try {
			if (!areEquals(gatewayDev.getDeviceType(false, 3), getDeviceType(false, 3)))
				return false;
		} catch (DeviceException e) {
			return false;
		}
		if (!gatewayDev.getIp(false).equals(getIp(false)))
			return false;
		if (gatewayDev.requiresLoginPassword() != requiresLoginPassword())
			return false;
		if (!areEquals(gatewayDev.getLogin(), getLogin()))
			return false;
		if (!areEquals(gatewayDev.getPassword(), getPassword()))
			return false;
		if (gatewayDev.getSshPort() != getSshPort())
			return false;
		if (gatewayDev.getTCPTimeout() != getTCPTimeout())
			return false;
		if (gatewayDev.getRebootTimeout() != getRebootTimeout())
			return false;
		
		return true;
	}
	
	/**
	 * Reports true without contacting the device; validateConnection is the method that actually
	 * tries SSH.
	 */
	public boolean isConnected(){
		return true;
	}
	
	public boolean supportsDebug() {
		return true;
	}
	
	public boolean requiresLoginPassword(){
		return true;
	}
	
	public String getLogin(){
		return login;
	}
	
	public void setLogin(String login){
		this.login = login;
	}
	
	public String getPassword(){
		return password;
	}
	
	public void setPassword(String password){
		this.password = password;
	}
	
	public int getSshPort(){
		return sshPort;
	}
	
	public int getTCPTimeout(){
		return tcpTimeout;
	}

	/**
	 * Returns the SSH handler, creating a new one when none exists or when the
	 * connection values of the current one no longer match this device.
	 * @return the handler for this device.
	 */
	@Override
	protected AbstractRCISCIHandler getHandler(){
		// Any handler of another type left in the inherited field is replaced, so callers of
		// getSSHRCIHandler can cast.
		if (handler == null || !(handler instanceof SSHRCIHandler)){
			handler = new SSHRCIHandler(getIp(false), getLogin(), getPassword());
		} else {
			SSHRCIHandler rciHandler = (SSHRCIHandler)handler;
			// Rebuilding when host, user or password differ makes setLogin and setPassword
			// effective on the next request without resetting the handler by hand.
			if (!areEquals(rciHandler.getHostIP(), getIp(false)) ||
					!areEquals(rciHandler.getUser(), getLogin()) ||
					!areEquals(rciHandler.getPassword(), getPassword()))
				handler = new SSHRCIHandler(getIp(false), getLogin(), getPassword());
		}
		return handler;
	}
	
	private SSHRCIHandler getSSHRCIHandler(){
		// The cast relies on getHandler having just stored an SSHRCIHandler in the field.
		return (SSHRCIHandler)getHandler();
	}

	/**
	 * Return the device information.
	 * @return the device information.
	 * @see com.pelviza.device.core.model.IDevice#getDeviceInfo()
	 */
	public String getDeviceInfo() {
		return this.getIp(false);
	}

	@Override
	public String getPythonPath() {
		return DEFAULT_PYTHON_PATH;
	}
	
	/**
	 * The handler signals failure by returning null and keeping the reason, which getErrorMessage
	 * then supplies to the DeviceException; the query methods below follow the same pattern.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getDeviceState(int timeout)
		throws DeviceException {
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		Hashtable<String, AbstractRCICommandGroup> results = rciHandler.getDeviceState(timeout);
		if (results == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return results;
	}

	public String getDeviceStateString(int timeout) throws DeviceException {
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		String results = rciHandler.getDeviceStateString(timeout);
		if (results == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return results;
	}

	public Hashtable<String, AbstractRCICommandGroup> getDeviceSettings(int timeout)
		throws DeviceException {
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		Hashtable<String, AbstractRCICommandGroup> results = rciHandler.getDeviceSettings(timeout);
		if (results == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return results;
	}

	public String getDeviceSettingsString(int timeout) throws DeviceException {
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		String results = rciHandler.getDeviceSettingsString(timeout);
		if (results == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return results;
	}

	public Hashtable<String, AbstractRCICommandGroup> getDeviceInfoRequest(int timeout)
		throws DeviceException {
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		Hashtable<String, AbstractRCICommandGroup> results = rciHandler.getDeviceInfoRequest(timeout);
		if (results == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return results;
	}
	
	/**
	 * Returns whether or not the Python autostart feature is enabled on the device.
	 * @param index
	 * @param timeout
	 * @return the autostart enabled value.
	 * @see com.pelviza.device.core.model.IDevice#isPythonAutostartEnabled(int, int)
	 */
	public String isPythonAutostartEnabled(int index, int timeout) throws DeviceException {
		// The handler's textual answer is passed through unparsed; only a null answer is treated
		// as a failure.
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		String enabled = rciHandler.getPythonAutostartEnabled(index, timeout);
		if (enabled == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return enabled;
	}
	
	/**
	 * Because false throws, this method can only return true.
	 */
	public boolean enableAutostartPythonScript(int index, boolean enable, int timeout) throws DeviceException{
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		boolean enabled = rciHandler.enableAutostartPythonScript(index, enable, timeout);
		if (!enabled)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return enabled;
	}
	
	/**
	 * Returns the python autostart command configured for the given index.
	 * @param index The index of the python autostart command to retrieve.
	 * @param timeout
	 * @return
	 * @throws DeviceException
	 */
	public String getPythonAutostartCommand(int index, int timeout)
		throws DeviceException {
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		String command = rciHandler.getPythonAutostartCommand(index, timeout);
		if (command == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return command;
	}
	
	/**
	 * Sets the python autostart command to be executed in the given index.
	 * @param index The index of the command to set the new command to.
	 * @param enable
	 * @param command The new command to set.
	 * @param onExit
	 * @param timeout
	 * @return
	 * @throws DeviceException
	 */
	public boolean setAutoStartScript(int index, boolean enable, String command, String onExit, int timeout) throws DeviceException {
		// Same pattern as above: a false handler result throws, so a normal return is always true.
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		boolean enabled = rciHandler.setAutostartPythonScript(index, enable, command, onExit, timeout);
		if (!enabled)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return enabled;
	}

	/**
	 * Returns the iDigi Configuration Settings.
	 * 
	 * @param timeout
	 * @return
	 * @throws DeviceException
	 */
	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeout)
		throws DeviceException {
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		Hashtable<String, AbstractRCICommandGroup> results = rciHandler.getiDigiConfiguration(timeout);
		if (results == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return results;
	}
	
	/**
	 * Sets the iDigi Configuration Settings.
	 * 
	 * @param enabled
	 * @param server
	 * @param connectionType
	 * @param reconnectTimeout
	 * @param index
	 * @param timeout
	 * @return
	 * @throws DeviceException
	 */
	public boolean setiDigiConfiguration(boolean enabled, String server, String connectionType, int reconnectTimeout, int index, int timeout)
		throws DeviceException {
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		boolean succeed = rciHandler.setiDigiConfiguration(enabled, server, connectionType, reconnectTimeout, index, timeout);
		if (!succeed)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return succeed;
	}
	
	/**
	 * Sets the device's network configuration.
	 * 
	 * @param dhcpEnabled
	 * @param ip
	 * @param subnetMask
	 * @param gatewayIp
	 * @param timeout
	 * @return
	 * @throws DeviceException
	 */
	public boolean setNetworkConfiguration(boolean dhcpEnabled, String ip, String subnetMask, String gatewayIp, int timeout)
		throws DeviceException {
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		boolean succeed = rciHandler.setNetworkConfiguration(dhcpEnabled, ip, subnetMask, gatewayIp, timeout);
		if (!succeed)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return succeed;
	}
	
	public Hashtable<String, AbstractRCICommandGroup> getNetworkConfiguration(int timeout)
		throws DeviceException {
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		Hashtable<String, AbstractRCICommandGroup> results = rciHandler.getNetworkConfiguration(timeout);
		if (results == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return results;
	}

	/**
	 * Returns whether or not a connection with the hardware can be established
	 * using the set values for connection and login.
	 * @return true if the SSH connection and authentication succeed, false otherwise.
	 * @see com.pelviza.device.core.model.IDevice#validateConnection(int)
	 */
	public boolean validateConnection(int timeout) throws DeviceException {
		// The connection uses sshPort, unlike the handler, which is built from ip, login and
		// password only.
		Connection conn = new Connection(ip, sshPort);
	    boolean status = true;
		try {
				// Timeout is in seconds: for timeout 5 the TCP connect may take 5000 ms and the
				// key exchange 10000 ms.
				conn.connect(null, timeout * 1000, timeout * 2 * 1000);
				// A rejected password gives false without an exception; only I/O errors reach the
				// catch block, which also yields false.
				status = conn.authenticateWithPassword(login, password);
				conn.close();
		} catch (IOException e){
			e.printStackTrace();
			status = false;
			conn.close();
		}
	    return status;
	}

	public String getDeviceType(boolean refresh, int timeout) throws DeviceException {
		// Without refresh the cached value is returned, which is null for devices built by the
		// single-argument constructor.
		if (!refresh)
			return deviceType;
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		// The field is overwritten before the null check, so a failed refresh also clears the
		// cached type.
		deviceType = rciHandler.getDeviceType(timeout);
		if (deviceType == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return deviceType;
	}

	public boolean restoreFactoryDefaults(int timeout) throws DeviceException {
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		boolean restored = rciHandler.setFactoryDefaults(timeout);
		if (!restored)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return restored;
	}

	public boolean reboot(int timeout) throws DeviceException {
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		boolean succeed = rciHandler.rebootDevice(timeout);
		if (!succeed)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return succeed;
	}
	
	/**
	 * Executes a python script in the given device.
	 * 
	 * @param scriptName The python script to execute.
	 * @param parameters The python script execution parameters.
	 * @param waitUntilEnd
	 * @param timeout
	 * @return
	 * @throws DeviceException
	 */
	public boolean executePythonScript(String scriptName, String[] parameters, boolean waitUntilEnd, int timeout) throws DeviceException{
		// Delegates unchanged to the inherited implementation.
		return super.executePythonScript(scriptName, parameters, waitUntilEnd, timeout);
	}
	
	@Override
	public ArrayList<MeshElement> discoverXBeeDevices(String dataRate, String channel,
			String panId, int timeout) throws DeviceException {
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		ArrayList<MeshElement> results = rciHandler.discoverXBeeDevices(dataRate, channel, panId, timeout);
		if (results == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return results;
	}

	@Override
	public HashMap<String, DiaDevice> channelDump(String iface, int timeout) throws DeviceException {
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		HashMap<String, DiaDevice> results = rciHandler.channelDump(iface, timeout);
		if (results == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return results;
	}
	
	@Override
	public String sendRCIRequest(String rciRequest, int timeout)
			throws DeviceException {
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		String reply = null;
		
		String errMessage = null;
		// Any exception from the handler is caught so that its message, rather than the raw
		// exception, ends up in the DeviceException.
		try{
			reply = rciHandler.sendRequest(rciRequest, timeout);
		} catch (Exception e) {
			errMessage = rciHandler.getErrorMessage();
			// The handler's own error text is preferred; the exception message is the fallback,
			// e.g. empty handler text and exception "timeout" give "Error sending RCI request >
			// timeout".
			if (errMessage == null || errMessage.length() == 0)
				errMessage = e.getMessage();
			errMessage = "Error sending RCI request > " + errMessage;
		}
		
		// A null reply without an exception still fails, with the handler's current error text as
		// the message.
		if (reply == null) {
			if (errMessage == null || errMessage.length() == 0)
				errMessage = rciHandler.getErrorMessage();
			throw new DeviceException(buildErrorMessage(errMessage));
		}
		
		return reply;
	}
	
	/**
	 * Quotes the given argument so the remote shell takes it literally.
	 * @param argument
	 * @return the quoted argument.
	 */
	private static String quoteArgument(String argument){
		// Each embedded quote becomes close-quote, escaped quote, reopen: it's becomes 'it'\''s';
		// a null argument is quoted as the text null by String.valueOf.
		return "'" + String.valueOf(argument).replace("'", "'\\''") + "'";
	}
	
	/**
	 * Checks wheter the process specified is running in the current device.
	 * @param process
	 * @return The processID as a String
	 */
	public String checkIfRunning(String process){
		String outPut = null;
		String proccessID = null;
		// Connects without explicit timeouts; the timeout-aware connect is only used in
		// validateConnection.
		Connection conn = new Connection(ip, sshPort);
		Session ses = null;
		try{
			conn.connect();
			if (!conn.authenticateWithPassword(login, password))
				throw new IOException("login/password incorrect.");
			// Retries until openSession returns a session; an IOException from it leaves the loop
			// through the catch block.
			while (ses == null)
			    ses = conn.openSession();
			ses.execCommand("ps");
			outPut = getOutput(ses);
			ses.close();
			conn.close();
		}
		catch (IOException e){
			e.printStackTrace();
			e.printStackTrace();
			if (ses != null)
				ses.close();
			conn.close();
		}
		// A cheap substring check on the whole listing avoids the per-line regex work when the
		// name is absent or the command failed.
		if (outPut == null || !outPut.contains(process))
			return null;
		
		
		// Pattern 1 needs at least four whitespace-separated fields with no leading blanks and
		// takes the first field as the ID.
		String pattern1 = "(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)([\\S\\s]+)"; //This pattern covers ps output cases like: "14234 user   -bash"
		// Pattern 2 needs leading blanks before at least four fields and takes the first field
		// after them; it never matches a line pattern 1 matches, since only one allows leading
		// whitespace.
		String pattern2 = "(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)([\\S\\s]+)"; //This pattern covers ps output cases like: " root  7 S   [ksoftirqd/0]"
		
		// Splitting on runs of newlines drops empty lines between entries.
		String[] psOut = outPut.split("\\n+");
		
		Pattern myPattern1 = Pattern.compile(pattern1);
		Pattern myPattern2 = Pattern.compile(pattern2);
		
		for (int i = 0; i < psOut.length; i++){
			
			// Matching is by substring, so a name also matches longer names containing it, and the
			// last matching line decides the returned ID.
			if (psOut[i].contains(process)){
				Matcher myMatcher= myPattern1.matcher(psOut[i]);
				if (myMatcher.matches())
					proccessID= myMatcher.group(1);
				myMatcher = myPattern2.matcher(psOut[i]);
				if (myMatcher.matches())
					proccessID= myMatcher.group(2);
			}
		}
		return proccessID;
	}
	
	/**
	 * Kills the process specified as parameter.
	 * @param process
	 * @return true if process could be killed, false otherwise.
	 */
	public boolean killProcess(String process){

		Connection conn = new Connection(ip, sshPort);
		Session ses = null;
		String outPut = "";
		try{
			conn.connect();
			if (!conn.authenticateWithPassword(login, password))
				throw new IOException("login/password incorrect.");
			while (ses == null)
			    ses = conn.openSession();
			// Redirecting stderr into stdout lets error text from kill reach getOutput, which the
			// success check below depends on.
			ses.execCommand("kill " + quoteArgument(process) + " 2>&1");
			outPut = getOutput(ses);
		}
		catch (IOException e){
			e.printStackTrace();
			e.printStackTrace();
			return false;
		}
		finally{
			// The finally block closes session and connection on both the success and the error
			// return.
			if (ses != null)
				ses.close();
			conn.close();
		}	
		// Success is judged by kill printing nothing, its errors included.
		return outPut.equals("");
	}
	
	/**
	 * Obtains the list of files and directories contained in the directory specified as parameter.
	 * @param remoteDirectory The absolute path of the directory in the remote device.
	 * @param timeout
	 * @return A map from name to the RemoteFile or RemoteFolder children of the directory specified.
	 */
	public HashMap<String, Object> getFileList(String remoteDirectory, int timeout) throws DeviceException {
		
		String outPut = "";
		Connection conn = new Connection(ip, sshPort);
		Session ses = null;
		try{
			conn.connect();
			if (!conn.authenticateWithPassword(login, password))
				throw new IOException("login/password incorrect.");
			while (ses == null)
			    ses = conn.openSession();
			// The quoted directory keeps spaces and shell characters from being interpreted by the
			// remote shell.
			ses.execCommand("ls "+quoteArgument(remoteDirectory)+" -l");
			outPut = getOutput(ses);
			ses.close();
			conn.close();
		}
		catch (IOException e){
			e.printStackTrace();
			e.printStackTrace();
			if (ses != null)
				ses.close();
			conn.close();
			throw new DeviceException(buildErrorMessage("Error listing folder " + remoteDirectory + " > " + e.getMessage()));
		}
		HashMap<String, Object> filesMap = new HashMap<String, Object>();
		// Needs at least nine fields: group 1 is the permission string, group 9 the size column
		// and group 17 everything after the time or year; for the example line this yields size 6
		// and name "autorun -> /var/up". The leading "total" line has too few fields and is
		// skipped.
		String pattern = "(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s+)([\\S\\s]+)"; //This pattern covers ls -l output cases like: "lrwxrwxrwx    1 1000     1000            6 Jul  9  2010 autorun -> /var/up"
		String[] lsOut = outPut.split("\\n+");
		Pattern myPattern = Pattern.compile(pattern);
		for (int i = 0; i < lsOut.length; i++){
			Matcher pm = myPattern.matcher(lsOut[i]);
			if (pm.matches()){
				// Only entries whose type letter is d become folders; links and all other types
				// are stored as files.
				if (pm.group(1).startsWith("d")){
					RemoteFolder myfolder= new RemoteFolder(pm.group(17), remoteDirectory);
					// The map is keyed by entry name, so a repeated name keeps the last entry
					// read.
					filesMap.put(myfolder.getName(), myfolder);
				}
				else{
					RemoteFile myFile= new RemoteFile(pm.group(17), remoteDirectory, Integer.parseInt(pm.group(9)));
					filesMap.put(myFile.getName(), myFile);
				}
			}
		}
		return filesMap;
	}
	
	private String getOutput(Session session){
		String output = "";
		try{
			// Waits at most 5000 ms for end of output, independent of any caller timeout, then
			// reads only what is already buffered.
			session.waitForCondition(ChannelCondition.EOF, 5000); //Waits for the end of the command output or the timeout
			int lenght = session.getStdout().available();
			byte[] buf = new byte[255];
			// Reads in chunks of at most 255 bytes, advancing by the bytes actually read: 600
			// available bytes arrive as 255, 255 and 90.
			for (int i = 0; i < lenght; ){
				int numBytes = 0;
				if (lenght - i >= 255)
					 numBytes = session.getStdout().read(buf, 0, 255);
				else
					numBytes =  session.getStdout().read(buf, 0, lenght - i);
				i += numBytes;
				// Each byte becomes one char, so multi-byte UTF-8 output turns into several
				// characters per symbol.
				for (int a = 0; a < numBytes; a++)
					output += (char)buf[a];
			}
			lenght = session.getStdout().available();
		}
		catch(IOException e){
			e.printStackTrace();
			// On a read error the session is closed here and whatever was read so far is returned.
			session.close();
		}
		return output;
	}
	
	@Override
	public boolean uploadFile(File file, String remotePath, int timeout) throws DeviceException{
		Connection conn = new Connection(ip, sshPort);
		Session ses = null;
		try{
			conn.connect();
			if (!conn.authenticateWithPassword(login, password))
				throw new IOException("login/password incorrect.");
			while (ses == null)
			    ses = conn.openSession();
			SCPClient scp = new SCPClient(conn);
			// The remote path must contain a slash: everything before the last one is the target
			// directory, e.g. /userfs/WEB/python/app.py gives /userfs/WEB/python, and SCP keeps
			// the local file name there.
			scp.put (file.getPath(), remotePath.substring(0, remotePath.lastIndexOf("/")));
			ses.close();
			conn.close();
			return true;
		}
		catch (IOException e){
			e.printStackTrace();
			e.printStackTrace();
			if (ses != null)
				ses.close();
			conn.close();
			throw new DeviceException(buildErrorMessage("Error uploading file " + file + " > " + e.getMessage()));
		}
	}
	
	@Override
	public boolean downloadFile(String remoteFile, File followingFile, int timeout) throws DeviceException {
		Connection conn = new Connection(ip, sshPort);
		Session ses = null;
		try{
			conn.connect();
			if (!conn.authenticateWithPassword(login, password))
				throw new IOException("login/password incorrect.");
			while (ses == null)
			    ses = conn.openSession();
			SCPClient scp = new SCPClient(conn);
			// The try-with-resources closes the local stream even when scp.get fails; the local
			// file is created before the transfer starts, so a failure can leave it empty or
			// partial.
			try (OutputStream dest = new FileOutputStream(followingFile.getAbsolutePath())) {
				scp.get (remoteFile, dest);
			}
			ses.close();
			ses.close();
			conn.close();
			return true;
		}
		catch (IOException e){
			e.printStackTrace();
			e.printStackTrace();
			if (ses != null)
				ses.close();
			conn.close();
			throw new DeviceException(buildErrorMessage("Error downloading file " + remoteFile + " > " + e.getMessage()));
		}
	}

	@Override
	public boolean downloadFolder(Object folderToCopy, File destinationFolder,
			int timeout) {
		
		// Only RemoteFolder objects are handled; any other argument gives false without touching
		// the disk.
		if (folderToCopy instanceof RemoteFolder){
			RemoteFolder myRemFolder = (RemoteFolder)folderToCopy;
			try{
				// Children are listed fresh under location/name; on a listing error the exception
				// is printed and the folder keeps whatever children it already had.
				HashMap<String, Object> filesList = this.getFileList(myRemFolder.getLocation() + "/" + myRemFolder.getName(), 5);
				ArrayList<Object> children = new ArrayList<Object>();
				Iterator<String> iter = filesList.keySet().iterator();
				while (iter.hasNext()){
					Object myObject = filesList.get(iter.next());
					if (myObject instanceof RemoteFolder){
						((RemoteFolder) myObject).setParent(myRemFolder);
						children.add(myObject);
					}
					else if (myObject instanceof RemoteFile){
						((RemoteFile) myObject).setParent(myRemFolder);
						children.add(myObject);
					}
				}
				myRemFolder.setChildren(children);
			}catch (DeviceException e){
				e.printStackTrace();
			}
			File dirFile = new File(destinationFolder.getAbsolutePath() + "/" + myRemFolder.getName());
			// Canonical path checks reject a folder name such as .. that would resolve outside the
			// destination.
			if (!isWithin(destinationFolder, dirFile))
				return false;
			// The mkdir result is ignored; the isDirectory check accepts both a newly created and
			// an already existing folder.
			dirFile.mkdir();
			if (!dirFile.isDirectory()){
				return false;
			}
			for (Object child: myRemFolder.getChildren()){
				if (child instanceof RemoteFolder){
					// The recursive result is ignored, so a failed subfolder does not make the
					// parent call return false.
					this.downloadFolder(child, new File(dirFile.getAbsolutePath()), timeout);
				}
				else{
					File localFile = new File(dirFile.getAbsolutePath() + "/" + ((RemoteFile)child).getName());
					// Files whose names resolve outside the folder are skipped silently rather
					// than failing the whole copy.
					if (!isWithin(dirFile, localFile))
						continue;
					try {
						this.downloadFile(((RemoteFile)child).getCompletePath(), localFile, timeout);
					} catch (DeviceException e) {
						e.printStackTrace();
						// The first failed file download stops the walk and returns false, leaving
						// already downloaded files in place.
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Checks whether the given target lies inside the given base folder.
	 * @param base
	 * @param target
	 * @return true if the target is located below the base folder.
	 */
	private static boolean isWithin(File base, File target){
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Appending the separator prevents a sibling like /tmp/outside from counting as inside
			// /tmp/out; a target equal to the base is rejected too.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public boolean deleteFile(String file, int timeout) throws DeviceException{
		String outPut = "";
		Connection conn = new Connection(ip, sshPort);
		Session ses = null;
		try{
			conn.connect();
			if (!conn.authenticateWithPassword(login, password))
				throw new IOException("login/password incorrect.");
			while (ses == null)
			    ses = conn.openSession();
			// As with kill, stderr is merged so that any error message makes the output non-empty
			// and the call return false.
			ses.execCommand("rm " + quoteArgument(file) + " 2>&1");
			outPut = getOutput(ses);
			ses.close();
			conn.close();
		}
		catch (IOException e){
			e.printStackTrace();
			e.printStackTrace();
			if (ses != null)
				ses.close();
			conn.close();
			return false;
		}
		return outPut.equals("");
	}
	
	@Override
	public boolean deleteFolder(String folder, int timeout) {
		String outPut = "";
		Connection conn = new Connection(ip, sshPort);
		Session ses = null;
		try{
			conn.connect();
			if (!conn.authenticateWithPassword(login, password))
				throw new IOException("login/password incorrect.");
			while (ses == null)
			    ses = conn.openSession();
			// rm -rf prints nothing for a missing path, so deleting a folder that does not exist
			// reports success.
			ses.execCommand("rm -rf " + quoteArgument(folder) + " 2>&1");
			outPut = getOutput(ses);
			ses.close();
			conn.close();
		}
		catch (IOException e){
			e.printStackTrace();
			e.printStackTrace();
			if (ses != null)
				ses.close();
			conn.close();
			return false;
		}
		return outPut.equals("");
	}

	@Override
	public boolean createFolder(String folder, int timeout) {
		String outPut = "";
		Connection conn = new Connection(ip, sshPort);
		Session ses = null;
		try{
			conn.connect();
			if (!conn.authenticateWithPassword(login, password))
				throw new IOException("login/password incorrect.");
			while (ses == null)
			    ses = conn.openSession();
			// Without -p the parent must exist, and an existing folder makes mkdir print an error,
			// so both cases return false.
			ses.execCommand("mkdir " + quoteArgument(folder) + " 2>&1");
			outPut = getOutput(ses);
			ses.close();
			conn.close();
		}
		catch (IOException e){
			e.printStackTrace();
			e.printStackTrace();
			if (ses != null)
				ses.close();
			conn.close();
			return false;
		}
		return outPut.equals("");
	}

	@Override
	public boolean uploadFirmware(File firmware, int timeout)
			throws DeviceException {
		// Returns true without sending anything to the device.
		return true;
	}

	@Override
	public boolean uploadXBeeFirmware(File firmware, int timeout)
			throws DeviceException {
		// Same null-or-false pattern as the other handler calls: a false result throws with the
		// handler's error text.
		SSHRCIHandler rciHandler = getSSHRCIHandler();
		boolean succeed = rciHandler.updateXBeeFirmware(firmware, timeout);
		if (!succeed)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return succeed;
	}

}
