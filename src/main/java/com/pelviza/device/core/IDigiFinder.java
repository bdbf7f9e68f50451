package com.pelviza.device.core;

import com.pelviza.device.core.model.SCIDevice;
import com.pelviza.workbench.rci.RCIPlugin;
import com.pelviza.workbench.rci.model.AbstractRCISCIHandler;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.model.IDigiDeviceDiscoverer;
import com.pelviza.workbench.rci.utils.Base64Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 
 * The IDigiFinder class extends the functionality of {@link IDigiDeviceDiscoverer} class, adding
 * more specific management methods to manage iDigi devices.
 */
public class IDigiFinder {

	// iDigi webservice fixed parameters
	private final int DEVICE_ADDED = 201;

	private final int MULTI_STATUS = 207;

	private final int BAD_REQUEST = 400;

	private final int INTERNAL_SERVER_ERROR = 500;

	/**
	 * Resource paths are appended to the server value after this page, so the server value carries
	 * no trailing slash of its own.
	 */
	private final String REGISTER_PAGE = "/ws/DeviceCore";

	/** The iDigi server **/
	private String iDigiServer = null;

	/** The iDigi login to use iDigi Webservices **/
	private String iDigiLogin;

	/** The iDigi password to use iDigi Webservices **/
	private String iDigiPassword;

	/** The iDigi Discoverer object **/
	private IDigiDeviceDiscoverer discoverer;

	/**
	 * Cache returned as the same list instance by discoveriDigiDevices, so callers hold a live
	 * list that the next forced discovery clears and refills.
	 */
	private ArrayList<SCIDevice> iDigiDevices = new ArrayList<SCIDevice>();

	// Error/warning message
	private String errorMessage;

	/**
	 * Constructor
	 * 
	 * @param server
	 *            - the iDigi webservice url
	 * @param iDigiLogin
	 *            - the iDigi login to use iDigi webservice
	 * @param iDigiPassword
	 *            - the iDigi password to use iDigi webservice
	 * @param timeOut
	 *            - the read time out for webservice requests
	 */
	public IDigiFinder(String server, String iDigiLogin, String iDigiPassword, int timeOut) {
		this.iDigiServer = server;
		this.iDigiLogin = iDigiLogin;
		this.iDigiPassword = iDigiPassword;
		discoverer = new IDigiDeviceDiscoverer(server, iDigiLogin, iDigiPassword, timeOut);
	}

	/**
	 * Discovers the devices of the iDigi account. Previously discovered devices
	 * are returned unless a new discovery is forced.
	 * 
	 * @param force
	 *            - <code>true</code> to force device discovery, <code>false<code/> otherwise.
	 * @return the list of iDigi devices on success, {@code null} otherwise
	 */
	public ArrayList<SCIDevice> discoveriDigiDevices(boolean force) {
		// iDigi devices already loaded
		if (iDigiDevices.isEmpty() == false && force == false) {
			return iDigiDevices;
		}
		// Cleared before fetching, so a failed discovery leaves the cache empty and the next
		// unforced call retries instead of returning stale devices.
		iDigiDevices.clear();
		ArrayList<IDigiDevice> iDigiDeviceList = discoverer.getDevices();

		if (iDigiDeviceList == null) {
			// The cache stays empty here; the discoverer keeps the error, reachable through
			// getErrorMessage.
			return null;
		}

		for (IDigiDevice iDigiDevice : iDigiDeviceList) {
			iDigiDevices.add(new SCIDevice(iDigiDevice));
		}

		return iDigiDevices;
	}

	/**
	 * Performs device resource GET HTTP request
	 * 
	 * @param resource_path
	 *            path used to GET operations
	 * @param timeOut
	 *            the request timeout
	 * @return the devicecore response data
	 * @throws an
	 *             Exception if invalid Server Answer or timeout
	 */
	public String getDeviceInfo(String resource_path, int timeOut) throws Exception {

		// An empty message makes getErrorMessage fall back to the discoverer's message, so each
		// request starts without a stale error.
		resetErrorMessage();
		URL url;
		HttpURLConnection conn = null;
		OutputStream output = null;
		BufferedReader br = null;
		StringBuilder s;
		int response;
		try {
			// Create connection
			url = new URL(iDigiServer + REGISTER_PAGE + resource_path);
			conn = (HttpURLConnection) url.openConnection();
			// Only the read timeout is set, in seconds: 30 becomes 30000 ms. The connect timeout
			// keeps the platform default.
			conn.setReadTimeout(timeOut * 1000);// * 1000 to convert to milliseconds
			// Set connection
			conn.setRequestMethod("GET");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "text/xml");
			setCredentials(conn, iDigiLogin, iDigiPassword);

			// The request is sent here, so network failures surface at this call and go to the
			// catch block.
			response = conn.getResponseCode();// Execute
			switch (response) {
			// 200 and 201 both count as success; every other code returns null with errorMessage
			// set.
			case 200:
			case DEVICE_ADDED: {
				s = new StringBuilder();
				br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					// readLine drops line terminators, so a multi-line XML body is joined into one
					// line.
					s.append(line);
				}
				break;
			}
			case MULTI_STATUS: // Only for insert batch request
				errorMessage = "Error 207 (Multi-status) A list was passed in and not all were created";
				return null;
			case BAD_REQUEST:
				errorMessage = "Error 400 (Bad request) Invalid request. Maybe device is already registered";
				return null;
			case INTERNAL_SERVER_ERROR:
				errorMessage = "Error 500 (Internal server error) Request could not be handled due to internal server error";
				return null;
			default:
				errorMessage = "Error " + response + " - " + conn.getResponseMessage();
				return null;
			}
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().contains("redirected too many")) { //$NON-NLS-1$
				// Too many redirects are reported as invalid credentials.
				errorMessage = "Connection requires authentication. User or password not valid.";
				return null;
			}
			errorMessage = e.getMessage();
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ioe) {
				}
			}
			if (output != null)
				output.close(); // Close the output stream
			if (conn != null)
				conn.disconnect(); // Close the connection
		}
		// Only the success branch assigns s; every other branch has already returned.
		return s.toString();
	}

	/**
	 * Parses the iDigi response and creates a list of {@code SCIDevice} objects.
	 * 
	 * @param response
	 *         the devicecore response
	 * @return a list of {@code SCIDevice} objects.
	 */
	public ArrayList<SCIDevice> parseDevicesFromResponse(String response) {
		// Local list, so parsing never touches the discovery cache.
		ArrayList<SCIDevice> iDigiDevices = new ArrayList<SCIDevice>();
		ArrayList<IDigiDevice> iDigiDeviceList = discoverer.parseDevicesFromResponse(response);
		if (iDigiDeviceList == null) {
			return null;
		}

		for (IDigiDevice iDigiDevice : iDigiDeviceList) {
			iDigiDevices.add(new SCIDevice(iDigiDevice));
		}
		return iDigiDevices;
	}

	/**
	 * Performs a request to know whether the given device id is registered in the
	 * iDigi server or not.
	 * 
	 * @param deviceId
	 *            - the connectware id of device to register
	 * @param timeOut
	 *            - the request timeout
	 * @return {@code true} if device is already registered, {@code false} if timeout or {@code devConnectwareId} doesn't
	 *         exist
	 */
	public boolean isRegistered(String deviceId, int timeOut) {
		resetErrorMessage();

		// deviceId is inserted as is between single quotes: "X" gives
		// "/?condition=devConnectwareId='X'".
		String path = "/?condition=devConnectwareId='" + deviceId + "'";
		try {
			String response = getDeviceInfo(path, timeOut);
			// A null response means getDeviceInfo failed and already set errorMessage.
			if (response == null)
				return false;

			ArrayList<SCIDevice> deviceFound = parseDevicesFromResponse(response);
			if (deviceFound == null) {
				// Parse failures are reported by the discoverer, so its message is copied into
				// this cache.
				errorMessage = discoverer.getErrorMessage();
				return false;
			}

			// Zero matches means the device is not registered, which is not an error. Callers can
			// tell it from a failure only through the error message.
			if (deviceFound.size() == 0) {
				resetErrorMessage();
				return false;
			}
			resetErrorMessage();
			return true;
		} catch (Exception e) {
			errorMessage = e.getMessage();
			return false;
		}

	}

	/**
	 * Try to register the XMLDeviceQuery into the iDigi server.
	 * 
	 * @param xmlDeviceQuery
	 *            indicating to register new devices or update existing ones
	 * @param timeOut
	 *            the request time out
	 * @return <code>true</code> if register went wrong, <code>false</code> otherwise
	 * @throws an
	 *             Exception if invalid Server Answer or timeout
	 */
	public boolean sendRegisterRequest(String xmlDeviceQuery, int timeOut) throws Exception {
		resetErrorMessage();
		// Inverted result: true means the registration failed.
		boolean isError = false;
		File temp = null;
		// A null query creates no temp file and is reported as a file generation failure.
		if (xmlDeviceQuery != null)
			temp = generateTempXmlFile(xmlDeviceQuery);

		if (temp != null) {
			HttpURLConnection conn = null;
			OutputStream output = null;
			BufferedReader br = null;
			try {

				// Create connection
				URL url = new URL(iDigiServer + REGISTER_PAGE);
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(timeOut * 1000);// * 1000 to convert to milliseconds
				// Set connection
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setRequestProperty("Content-Type", "text/xml");
				setCredentials(conn, iDigiLogin, iDigiPassword);

				if (temp != null) { // Send query
					// The body must be written before getResponseCode, which sends the request.
					output = conn.getOutputStream();
					try (InputStream fis = new FileInputStream(temp)) {
						byte[] tmpbuff = new byte[1024];
						int count;
						while ((count = fis.read(tmpbuff)) > -1) {
							output.write(tmpbuff, 0, count);
						}
						output.flush(); // Send the query
						output.close(); // Close the output stream
					}
					// The temp file is deleted after upload and also in the catch block, so a
					// failed request leaves none behind.
					temp.delete();
				}

				int response = conn.getResponseCode();// Execute
				switch (response) {
				case 200:
				case DEVICE_ADDED:
					StringBuilder s = new StringBuilder();
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
					while ((line = br.readLine()) != null) {
						s.append(line);
					}
					// The response body is read but discarded; only isError reports the outcome.
					break;
				case MULTI_STATUS: // Only for insert batch request
					isError = true;
					errorMessage = "Error 207 (Multi-status) A list was passed in and not all were created.";
					break;
				case BAD_REQUEST:
					isError = true;
					errorMessage = "Error 400 (Bad request) Invalid request. Maybe device is already registered in a different iDigi account or you have reached the device limit of your account.";
					break;
				case INTERNAL_SERVER_ERROR:
					isError = true;
					errorMessage = "Error 500 (Internal server error) Request could not be handled due to internal server error.";
					break;
				default:
					isError = true;
					errorMessage = "Error " + response + " - " + conn.getResponseMessage();
				}
			} catch (Exception e) {
				temp.delete();
				isError = true;
				if (e.getMessage() != null && e.getMessage().contains("redirected too many")) { //$NON-NLS-1$
					// Too many redirects are reported as invalid credentials.
					errorMessage = "Connection requires authentication. User or password not valid.";
				} else {
					errorMessage = e.getMessage();
				}
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException ioe) {
					}
				}
				if (output != null)
					output.close(); // Close the output stream
				if (conn != null)
					conn.disconnect(); // Close the connection
			}
		} else {
			errorMessage = "ERROR: Could not generate temp xml file";
			isError = true;

		}
		return isError;
	}

	/**
	 * Tries to remove registration of the given device id from the iDigi server.
	 * 
	 * @param deviceId
	 *            the connectware id of device to remove
	 * @param timeOut
	 *            the request time out
	 * @return <code>true</code> if the removal went wrong, <code>false</code> otherwise
	 * @throws an
	 *             {@code Exception} if invalid Server Answer or timeout
	 */
	public boolean removeRequest(String deviceId, int timeOut) throws Exception {
		resetErrorMessage();
		boolean isError = false;

		// A null id sends no request and reports success.
		if (deviceId == null) {
			return false;
		}

		HttpURLConnection conn = null;
		OutputStream output = null;
		BufferedReader br = null;
		try {

			// Create connection
			URL url = new URL(iDigiServer + REGISTER_PAGE
					+ "/?condition=devConnectwareId='" + deviceId + "'");
			// Same condition as isRegistered, so DELETE removes every device matching the id.
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(timeOut * 1000);// * 1000 to convert to milliseconds
			// Set connection
			conn.setRequestMethod("DELETE");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "text/xml");
			setCredentials(conn, iDigiLogin, iDigiPassword);

			int response = conn.getResponseCode();// Execute
			switch (response) {
			case 200:
			case DEVICE_ADDED:
				StringBuilder s = new StringBuilder();
				br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					s.append(line);
				}
				break;
			case BAD_REQUEST:
				isError = true;
				errorMessage = "Error 400 (Bad request) Invalid request. Device cannot be removed, maybe the device is not in your iDigi inventory.";
				break;
			case INTERNAL_SERVER_ERROR:
				isError = true;
				errorMessage = "Error 500 (Internal server error) Request could not be handled due to internal server error.";
				break;
			default:
				isError = true;
				errorMessage = "Error " + response + " - " + conn.getResponseMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			isError = true;
			if (e.getMessage() != null && e.getMessage().contains("redirected too many")) { //$NON-NLS-1$
				// Too many redirects are reported as invalid credentials.
				errorMessage = "Connection requires authentication. User or password not valid.";
			} else {
				errorMessage = e.getMessage();
			}
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ioe) {
				}
			}
			if (output != null)
				output.close(); // Close the output stream
			if (conn != null)
				conn.disconnect(); // Close the connection
		}
		return isError;
	}

	/**
	 * Creates a temporary xml to perform the register request
	 * 
	 * @param contents
	 *            the xml to write in temporary file
	 * @return the temporary file, or {@code null} if it could not be written
	 */
	private static File generateTempXmlFile(String contents) {
		// Plain concatenation, so the working directory string must end with a separator: "/ws/"
		// gives "/ws/temp.xml". Every call reuses this same file name.
		File tmp = new File(RCIPlugin.getDefault().getWorkingDirectory() + "temp.xml");
		if (tmp.exists()) {
			// Removes content left by an earlier request before writing the new query.
			tmp.delete();
		}

		try (BufferedWriter out = new BufferedWriter(new FileWriter(tmp.toString()))) {
			out.write(contents);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return tmp;
	}

	/**
	 * Sets the credentials with the provided username and password to the HTTP
	 * connection.
	 * 
	 * @param conn
	 *            the http connection to set credentials
	 * @param username
	 *            username to send
	 * @param password
	 *            password to send
	 */
	private void setCredentials(HttpURLConnection conn, String username, String password) {
		// Builds the Basic credential: "u" and "p" give "u:p", a login alone gives "u", and a
		// password alone gives ":p".
		StringBuilder s = new StringBuilder();
		if (username != null && username.length() > 0)
			s.append(username);

		if (password != null && password.length() > 0) {
			s.append(":");
			s.append(password);
		}

		// Set the credentials to the connection
		Authenticator.setDefault(null);
		if (s.length() > 0) {
			// Sent up front so the first request is authenticated without waiting for a challenge.
			conn.setRequestProperty("Authorization", "Basic " + Base64Utils.encodeString(s.toString(), false));
			Authenticator.setDefault(new AbstractRCISCIHandler.HttpAuthenticator(username, password));
		}
	}

	/**
	 * Resets this class error message cache.
	 */
	private void resetErrorMessage() {
		errorMessage = "";
	}

	/**
	 * Returns the error message cache, or the discoverer's error message if
	 * the cache is empty.
	 * 
	 * @return the error message.
	 */
	public String getErrorMessage() {
		// An empty cache means the last request did not fail in this class, so the discoverer's
		// message is used instead.
		if (errorMessage != null && errorMessage.length() != 0)
			return errorMessage;
		return discoverer.getErrorMessage();
	}

	/**
	 * True only when server, login and password all match. The arguments must be non-null, since
	 * equals is called on them.
	 */
	public boolean compareiDigiConfig(String iDigiServer, String iDigiLogin, String iDigiPassword) {
		if (iDigiServer.equals(this.iDigiServer)) {
			if (iDigiLogin.equals(this.iDigiLogin)) {
				if (iDigiPassword.equals(this.iDigiPassword)) {
					return true;
				}
			}
		}
		return false;
	}

}
