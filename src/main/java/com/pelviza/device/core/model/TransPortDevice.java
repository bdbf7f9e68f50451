package com.pelviza.device.core.model;

import com.pelviza.device.core.DeviceException;
import com.pelviza.workbench.core.io.ftp.FTPConnection;
import com.pelviza.workbench.rci.RCIHandler;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Represents a TransPort device so defines or overwrites the needed methods of
 * handling them.<br>
 * You can use it to execute actions on a TransPort like upload/download files,
 * run python scripts, establish the python auto startup or reboot it.<br>
 * Extends RCIDevice to be able to make RCI commands.
 * <p>
 * Once an instance of TransPortDevice is created you can execute its exposed
 * methods to perform some actions.
 * 
 * @see RCIDevice 
 */
public class TransPortDevice extends RCIDevice implements IDevice {
	/**
	 * Default credentials published as constants; the methods below authenticate with getLogin()
	 * and getPassword(), never with these.
	 */
	public static final String DEFAULT_USER = "username";
	public static final String DEFAULT_PASSWORD = "password";
	/**
	 * Root directory, returned unchanged by getPythonPath() for every instance.
	 */
	public static final String DEFAULT_PYTHON_PATH = "/";
	/**
	 * Standard FTP control port, used by both uploadFile and downloadFile with no per-device
	 * override.
	 */
	public static final int DEFAULT_FTP_PORT = 21;

	/**
	 * Constructor. Creates an instance of {@link TransPortDevice}, build it
	 * with the given IP, device type and connection settings.
	 * <p>
	 * To create a valid device you need to specify at least the IP.
	 * 
	 * @param ip
	 *            The IP of the device to create.
	 * @param deviceType
	 *            The type of the device to create.            
	 * @param tcpTimeout
	 *            Timeout in milliseconds for TCP connections. 
	 * @see #RCIDevice(String, String, boolean, String, String, int, int, int)
	 */
	public TransPortDevice(String ip, String deviceType, String login, String password, int telnetPort, int tcpTimeout, int rebootTimeout) {
		// RCIDevice builds the device from all settings; only the type is changed afterwards.
		super(ip, deviceType, true, login, password, telnetPort, tcpTimeout, rebootTimeout);
		// Assigned after the super call so it replaces any type the RCIDevice constructor set.
		this.type = TRANSPORT_DEVICE_TYPE;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.devices.IDevice#getPythonPath()
	 */
	public String getPythonPath() {
		return DEFAULT_PYTHON_PATH;
	}
	
	/**
	 * Executes the given script, with the provided arguments if any.
	 * <p>
	 * Autorun run the file if <b>true</b>, or just upload it if <b>false</b>.
	 * 
	 * @param scriptPath
	 *            The path of the script to execute.
	 * @param args
	 *            The arguments needed to execute the script. Leave it in blank
	 *            is there aren't.
	 * @param autorun
	 *            If <b>true</b> the script will be executed after being
	 *            uploaded
	 * @param timeout
	 *            The time in seconds that Workbench will wait for a device response until 
	 *            returning an exception.
	 * @return <true> if successfully uploaded, <b>false</b> if not.
	 * @throws DeviceException 
	 */
	public boolean executePythonScript(String scriptPath, String[] args, boolean autorun, int timeout) throws DeviceException {
		// Delegates unchanged, with the timeout still in seconds.
		return super.executePythonScript(scriptPath, args, autorun, timeout);
	}
	
	/**
	 * Uploads a file given to the device using a FTP session.
	 * 
	 * @param sourceFile
	 *            {@link File} with the source route of the file to upload.
	 * @param destRoute
	 *            Full put destination with file name (Only for TransPort).
	 * @param timeout
	 *            The time in seconds that the file will be waiting until a device's response.
	 * @return <b>true</b> if file was uploaded successfully, <b>false</b> if not
	 * @throws DeviceException
	 */
	public boolean uploadFile(File sourceFile, String destRoute, int timeout) throws DeviceException {
		// FTP connection
		FTPConnection ftp = new FTPConnection();		
		try {
			// The timeout is given in seconds and FTPConnection expects milliseconds, so 30
			// becomes 30000.
			if (ftp.connect(getIp(false), DEFAULT_FTP_PORT, timeout * 1000)) { // Convert timeout to milliseconds
				// Login if connected
				if (!ftp.login(getLogin(), getPassword())) {
					// The server reply is read before disconnecting, while the session that
					// produced it is still open, so the device's own reason reaches the exception.
					String errorMsg = ftp.getLastFullServerReply();
					ftp.disconnect();
					// A null or empty reply falls back to a generic message, so the exception text
					// never ends in a bare " > ".
					if (errorMsg == null || errorMsg.length() == 0)
						errorMsg = "Error while login in device.";
					throw new DeviceException(buildErrorMessage("Error uploading file " + sourceFile.getName() +
							" > " + errorMsg));
				}
				
				// Remote destination path first, local source path second; swapping them would
				// transfer in the wrong direction.
				if (!ftp.uploadFile(destRoute, sourceFile.toString())) {
					String errorMsg = ftp.getLastFullServerReply();
					ftp.disconnect();
					if (errorMsg == null || errorMsg.length() == 0)
						errorMsg = "Error while transferring file.";
					throw new DeviceException(buildErrorMessage("Error uploading file " + sourceFile.getName() + " > " + errorMsg));
				}
				
				// Disconnect only on success here; every failure path disconnects itself before
				// throwing.
				ftp.disconnect();
			} else {
				String errorMsg = ftp.getLastFullServerReply();
				ftp.disconnect();
				throw new DeviceException(buildErrorMessage("Error uploading file " + sourceFile.getName() + " > " + errorMsg));
			}
		} catch (UnknownHostException e) {
			// UnknownHostException is a subclass of IOException, so this catch must stay before
			// the IOException one or the code no longer compiles.
			ftp.disconnect();
			throw new DeviceException(buildErrorMessage("Error uploading file " + sourceFile.getName() + " > " + e.getMessage()));
		} catch (IOException e) {
			ftp.disconnect();
			throw new DeviceException(buildErrorMessage("Error uploading file " + sourceFile.getName() + " > " + e.getMessage()));
		} 
		
		return true;
	}
	
	/**
	 * Download a file from the device using a FTP session.
	 * 
	 * @param srcRoute
	 *            The path of the file to download from the device.
	 * @param destPath
	 *            {@link File} with the destination route of the file to download.
	 * @param timeout
	 *            Timeout in seconds to wait until the server sends a reply.
	 * @return <b>true</b> if file was downloaded successfully, <b>false</b> if not.
	 * @throws DeviceException
	 */
	public boolean downloadFile(String srcRoute, File destPath, int timeout) throws DeviceException {
		// FTP connection
		FTPConnection ftp = new FTPConnection();
		try {
			// Seconds converted to milliseconds, as in uploadFile: 10 becomes 10000.
			if (ftp.connect(getIp(false), DEFAULT_FTP_PORT,timeout * 1000)) { // Convert to milliseconds
				// Login if connected
				if (!ftp.login(getLogin(), getPassword())) {
					String errorMsg = ftp.getLastFullServerReply();
					ftp.disconnect();
					if (errorMsg == null || errorMsg.length() == 0)
						errorMsg = "Error while login.";
					throw new DeviceException(buildErrorMessage("Error downloading file " + srcRoute + " > " + errorMsg));
				}
				
				// Remote source path first, local destination second, the same order as uploadFile
				// uses.
				if (!ftp.downloadFile(srcRoute, destPath.toString())) {
					String errorMsg = ftp.getLastFullServerReply();
					ftp.disconnect();
					if (errorMsg == null || errorMsg.length() == 0)
						errorMsg = "Error while transferring file.";
					throw new DeviceException(buildErrorMessage("Error downloading file " + srcRoute + " > " + errorMsg));
				}
				
				ftp.disconnect();
			} else {
				String errorMsg = ftp.getLastFullServerReply();
				ftp.disconnect();
				throw new DeviceException(buildErrorMessage("Error downloading file " + srcRoute + " > " + errorMsg));
			}
		} catch (UnknownHostException e) {
			ftp.disconnect();
			throw new DeviceException(buildErrorMessage("Error downloading file " + srcRoute + " > " + e.getMessage()));
		} catch (IOException e) {
			ftp.disconnect();
			throw new DeviceException(buildErrorMessage("Error downloading file " + srcRoute + " > " + e.getMessage()));
		} 
		
		return true;
	}
	

	/**
	 * Returns if the given TransPort is configured to run a Python script on boot.
	 * 
	 * @param tunnel
	 * 			The alias (index) number for this autostart.
	 *            
	 * @param timeout
	 *            Timeout in seconds to wait until the server sends a reply.
	 *
	 * @return "on" if the device is configured to run a Python script on boot, <br>
	 *         "off" if not.
	 *            
	 * @throws DeviceException
	 *             If there is any problem with the network connection or the
	 *             RCI service.
	 */
	public String isPythonAutostartEnabled(int tunnel, int timeout) throws DeviceException {
		// A new RCIHandler is built on each call from the current IP and credentials, so changes
		// to them take effect at once.
		RCIHandler rciHandler = new RCIHandler(getIp(false), getLogin(), getPassword());
		// Tunnel 0 is treated as 1, so 0 and 1 address the same autostart entry; other values pass
		// through unchanged.
		if(tunnel == 0)tunnel =1;
		String enabled = rciHandler.getPythonAutostartTransPortEnabled(tunnel, timeout);
	
		// Null means the RCI request failed; an empty string is a valid reply meaning nothing is
		// configured.
		if(enabled == null)throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		
		// Any non-empty reply counts as "on"; its content is not examined.
		if (enabled.length() == 0)
			enabled = "off";
		else
			enabled = "on";
		
		return enabled;		
	}
	
	/**
	 * Disables the Python script to run at boot time. Enabling is not done here.
	 * 
	 * @param enable
	 * 			if <b>false</b> disables the script; if it is <b>true</b>
	 *          nothing is done.
	 *            
	 * @param timeout
	 *            Timeout in seconds to wait until the server sends a reply.
	 * @return true if operation succeeded
	 *            
	 * @throws DeviceException
	 *             If there is any problem with the network connection or the
	 *             RCI service.
	 */
	public boolean enableAutostartPythonScript(int tunnel, boolean enable, int timeout) throws DeviceException {
		// Only disabling contacts the device. With enable true the call returns true without any
		// RCI request.
		if(enable == false){
			RCIHandler rciHandler = new RCIHandler(getIp(false), getLogin(), getPassword());
			if(tunnel == 0)tunnel =1;
			// An empty command is sent along with false, clearing the stored autostart script for
			// that tunnel.
			boolean success = rciHandler.setAutostartPythonTransPortScript(tunnel, enable, "",timeout);
			if(!success)throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
			return success;
		}else{
			return true;
		}
	}
	
	/**
	 *  Returns the Python command to run at boot time.
	 *  
	 * @param timeout
	 *            Timeout in seconds to wait until the server sends a reply.
	 * @return
	 *            The autostart Python command.
	 * 
	 * @throws DeviceException
	 * 			If there is any problem with the network connection or the
	 *          RCI service.
	 */
	public String getPythonAutostartCommand(int tunnel, int timeout) throws DeviceException {
		RCIHandler rciHandler = new RCIHandler(getIp(false), getLogin(), getPassword());
		// Same 0-to-1 tunnel mapping as the other autostart methods.
		if(tunnel == 0)tunnel =1;
		String pycmd = rciHandler.getPythonAutostartTransportCommand(tunnel, timeout);

		// Null signals an RCI failure; an empty command is returned as is.
		if(pycmd == null)throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return pycmd;
		
	}
	
	/**
	 * Set the script that would be executed during boot (if any) or disables the autostart execution if false.
	 * 
	 * @param tunnel
	 * 			The tunnel number for the autostart.
	 * @param autoRun
	 *            {@code true} if the script has to be executed after the boot process,
	 *            {@code false} otherwise.
	 * @param pyHeader
	 *            Arguments used for run the script, has to contain both the python interpreter and
	 *            the path of the script to execute.
	 * @param extraParameters
	 *            Not used for TransPort.
	 * @param timeout
	 *            Timeout in seconds to wait until the server sends a reply.
	 * @return true if success, otherwise false
	 * 
	 * @throws DeviceException
	 *             If there is any problem with the network connection or the
	 *             RCI service.
	 */
	public boolean setAutoStartScript(int tunnel, boolean autoRun, String pyHeader, String extraParameters,int timeout) throws DeviceException{
		RCIHandler rciHandler = new RCIHandler(getIp(false), getLogin(), getPassword());
		if(tunnel == 0)tunnel =1;
		// When autoRun is false the pyHeader is still sent; extraParameters is never passed on.
		boolean success = rciHandler.setAutostartPythonTransPortScript(tunnel, autoRun, pyHeader, timeout);
		
		// Failure always throws, so a normal return is always true.
		if(!success)throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return success;
	}
	
	/**
	 * Reboot the given TransPort.
	 * 
	 * @param timeout
	 *            Timeout in seconds to wait until the server sends a reply.
	 * @return <b>true</b> if the device has been rebooted, <b>false</b> if not.
	 * @throws DeviceException
	 */
	public boolean reboot(int timeout) throws DeviceException{
		// Reboot has no tunnel argument, so no 0-to-1 mapping applies.
		RCIHandler rciHandler = new RCIHandler(getIp(false), getLogin(), getPassword());
		
		// Perform action
		boolean success = rciHandler.rebootDevice(timeout);
		// Failure throws, so the method never returns false.
		if(!success)throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		
		return success;
	}
}
