/*
 * Uploads local files to a device's built-in web server over HTTP and reports the outcome as an
 * error string, where empty means success. getUploadType requests the login page to choose one of
 * three upload modes. preliminarTranferActions then either loads a refresh page or logs in through
 * the web form to get a session cookie. The per-file startTransfer retries the matching upload
 * routine and, for non-firmware files, confirms the file can be fetched back. Response pages are
 * scanned for status and error markers into the shared errorMessage field. Each constructor
 * replaces the JVM-wide default Authenticator, so the newest instance's credentials apply to every
 * HttpURLConnection in the process.
 */
package com.pelviza.device.core;

import com.pelviza.device.DevicePlugin;
import com.pelviza.device.core.model.RCIDevice;
import com.pelviza.workbench.rci.utils.Base64Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TransferHttpPostFile {

	/**
	 * Target device; supplies the IP address, the credentials, whether a login is required, and
	 * remote file deletion.
	 */
	private RCIDevice device;

	/**
	 * URL path of the upload handler on the device; the constructor gives it a leading "/".
	 */
	private String path;

	/**
	 * Multipart field name passed to ClientHttpRequest.post in the classic upload.
	 */
	private String param;

	/**
	 * Either a remote-directory key of refreshMap or a literal page path; getRefreshPath resolves
	 * it.
	 */
	private String refreshPath;

	/**
	 * Remote directory; it ends with "/" when non-empty, prefixes deleted file names, is sent as
	 * the currentdirectory form value and is the key into downloadMap.
	 */
	private String destinationPath;

	/**
	 * Empty means no error; searchError, the firmware response parser and both startTransfer
	 * variants write it.
	 */
	private String errorMessage = "";

	/**
	 * Timeout in seconds, multiplied by 1000 for read timeouts and used when a per-call timeout is
	 * -1.
	 */
	private int timeOut = 10;

	/**
	 * Maps a remote directory to the form path that accepts uploads into it.
	 */
	private static HashMap<String, String> formsMap = new HashMap<String, String>();

	/**
	 * Maps a remote directory to the page loaded before a classic upload and sent as Referer by
	 * the form upload.
	 */
	private static HashMap<String, String> refreshMap = new HashMap<String, String>();
	
	/**
	 * Maps a remote directory to the path where an uploaded file can be read back; startTransfer
	 * uses it to verify uploads.
	 */
	public static HashMap<String, String> downloadMap = new HashMap<String, String>();

	/**
	 * Upload modes returned by getUploadType and switched on by preliminarTranferActions and
	 * startTransfer.
	 */
	private static final int CLASSIC_UPLOAD = 1;

	private static final int FORM_UPLOAD = 2;

	private static final int FORM_UPLOAD_WITH_PASSWORD = 3;

	private static final String GET = "GET";

	private static final String POST = "POST";

	private static final String HTTP_STRING = "http://";

	private static final String LOGIN_PAGE = "login.htm";

	private static final String HOME_PAGE = "home.htm";

	/**
	 * Sent as the Referer header of firmware uploads.
	 */
	public static final String FIRMWARE_UPDATE_PAGE = "/admin/upgrade_firmware_new.htm";

	public static final String FIRMWARE_UPDATE_FORM_PATH = "/Forms/upgrade_firmware_new_1"; //$NON-NLS-1$	

	private static final String LOGIN_FORM_PATH = "/Forms/login_1"; //$NON-NLS-1$

	public static final String FORM_PATH_PYTHON = "Forms/python_files_1"; //$NON-NLS-1$

	private static final String FORM_PATH_MESH = "Forms/mesh_fw_setup_2"; //$NON-NLS-1$

	private static final String FORM_PATH_WEB = "Forms/web_files_new_1"; //$NON-NLS-1$

	public static final String REFRESH_PATH_WEB_PYTHON = "config/applications/python_files.htm"; //$NON-NLS-1$

	private static final String REFRESH_PATH_WEB = "admin/web_files_new.htm"; //$NON-NLS-1$

	private static final String REFRESH_PATH_WEB_MESH = "config/mesh/mesh_fw_setup.htm"; //$NON-NLS-1$

	/**
	 * Remote directories; these three are the keys of formsMap, refreshMap and downloadMap.
	 */
	public static final String REMOTE_PATH_PYTHON = "/WEB/python/"; //$NON-NLS-1$

	public static final String REMOTE_PATH_MESH = "/WEB/mesh/"; //$NON-NLS-1$

	public static final String REMOTE_PATH_WEB = "/WEB/"; //$NON-NLS-1$
	
	public static final String REMOTE_DOWNLOAD_PATH_PYTHON = "/FS/WEB/python/"; //$NON-NLS-1$

	public static final String REMOTE_DOWNLOAD_PATH_MESH = "/FS/WEB/mesh/"; //$NON-NLS-1$

	public static final String REMOTE_DOWNLOAD_PATH_WEB = "/FS/WEB/"; //$NON-NLS-1$
	
	public static final String FILE_PARAM = "file"; //$NON-NLS-1$

	public static final String FIRMWARE_PARAM = "firmware"; //$NON-NLS-1$

	private static final String LOCATION_HEADER = "Location"; //$NON-NLS-1$

	private static final String COOKIE_HEADER = "Cookie"; //$NON-NLS-1$

	private static final String SET_COOKIE_HEADER = "Set-Cookie"; //$NON-NLS-1$

	private static final String REFERER_HEADER = "Referer"; //$NON-NLS-1$

	private static final String CONTENT_TYPE_HEADER = "Content-Type"; //$NON-NLS-1$
	
	private static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language"; //$NON-NLS-1$

	private static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding"; //$NON-NLS-1$

	private static final String KEEP_ALIVE_HEADER = "Keep-Alive"; //$NON-NLS-1$

	private static final String ENGLISH_LANGUAGE = "en-us,en"; //$NON-NLS-1$
	
	private static final String GZIP_ENCODING = "gzip,deflate"; //$NON-NLS-1$
	
	private static final String KEEP_ALIVE_VALUE = "300"; //$NON-NLS-1$

	/**
	 * Multipart bodies are built by hand, so every header line and part separator ends with CRLF.
	 */
	private static final String LINE_FEED = "\r\n"; //$NON-NLS-1$

	private static final String ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded"; //$NON-NLS-1$

	/**
	 * A response line containing this marker is followed by the line holding the message text.
	 */
	private static final String SUCCESS_STATUS = "\"status-message\""; //$NON-NLS-1$

	private static final String ERROR_STATUS = "\"error-message\""; //$NON-NLS-1$

	/**
	 * Upper bound on attempts per file; with the 100 ms pause after each one, a file that never
	 * completes sleeps at least 50 seconds in total.
	 */
	public static final int RETRIES_PER_FILE = 500;

	/**
	 * Answers HTTP authentication challenges with one fixed user and password; installed as the
	 * JVM default by the constructor.
	 */
	public static class HttpAuthenticator extends Authenticator {

		private String user;

		private String password;

		public HttpAuthenticator(String user, String password) {

			this.user = user;

			this.password = password;
		}

		/**
		 * Builds a new PasswordAuthentication on each challenge, converting the stored password to
		 * a char array.
		 */
		@Override
		protected PasswordAuthentication getPasswordAuthentication() {

			// Return the information (a data holder that is used by
			// Authenticator)
			return new PasswordAuthentication(this.user, this.password
					.toCharArray());
		}
	}

	static {

		// The three tables share the same keys; for example "/WEB/python/" maps to form
		// "Forms/python_files_1", refresh page "config/applications/python_files.htm" and download
		// path "/FS/WEB/python/".
		formsMap.put(REMOTE_PATH_PYTHON, FORM_PATH_PYTHON);

		formsMap.put(REMOTE_PATH_MESH, FORM_PATH_MESH);		

		formsMap.put(REMOTE_PATH_WEB, FORM_PATH_WEB);
		
		refreshMap.put(REMOTE_PATH_PYTHON, REFRESH_PATH_WEB_PYTHON);	
		
		refreshMap.put(REMOTE_PATH_MESH, REFRESH_PATH_WEB_MESH);

		refreshMap.put(REMOTE_PATH_WEB, REFRESH_PATH_WEB);		
		
		downloadMap.put(REMOTE_PATH_PYTHON, REMOTE_DOWNLOAD_PATH_PYTHON);

		downloadMap.put(REMOTE_PATH_MESH, REMOTE_DOWNLOAD_PATH_MESH);		

		downloadMap.put(REMOTE_PATH_WEB, REMOTE_DOWNLOAD_PATH_WEB);	

	}

	/**
	 * Normalizes the paths, for example "Forms/web_files_new_1" becomes "/Forms/web_files_new_1"
	 * and "/WEB" becomes "/WEB/". A null or empty destination is kept as is.
	 */
	public TransferHttpPostFile(RCIDevice device, String path, String param,
			String refreshPath, String destinationPath, int timeout) {

		this.device = device;

		this.param = param;

		if (!path.startsWith("/"))
			path = "/" + path;

		this.path = path;

		this.refreshPath = refreshPath;

		if (destinationPath != null && destinationPath.length() > 0) {

			if (!destinationPath.endsWith("/"))
				destinationPath += "/";
		}

		this.destinationPath = destinationPath;

		this.timeOut = timeout;

		// Clearing first stops the credentials of an earlier instance from being offered to a
		// device that needs none.
		Authenticator.setDefault(null);

		if (device.requiresLoginPassword()) {

			Authenticator.setDefault(new HttpAuthenticator(device.getLogin(),
					device.getPassword()));
		}
	}

	/**
	 * destinationPath must be one of the REMOTE_PATH_* keys; otherwise formsMap yields null and
	 * the main constructor throws NullPointerException on path.startsWith.
	 */
	public TransferHttpPostFile(RCIDevice device, String destinationPath,
			int timeout) {

		this(device, formsMap.get(destinationPath), FILE_PARAM, refreshMap
				.get(destinationPath), destinationPath, timeout);
	}
	
	/**
	 * Uses the Python directory as destination and a 10 second timeout.
	 */
	public TransferHttpPostFile(RCIDevice device, String path, String param,
			String refreshPath) {

		this(device, path, param, refreshPath,
				REMOTE_PATH_PYTHON,
                10);
	}

	/**
	 * Treats the argument as a refreshMap key first, so "/WEB/mesh/" becomes
	 * "config/mesh/mesh_fw_setup.htm"; any other string is returned unchanged and null stays null.
	 */
	private String getRefreshPath(String refreshPath) {

		if (refreshPath == null)
			return refreshPath;

		String realRefreshPath = refreshMap.get(refreshPath);

		if (realRefreshPath != null)
			return realRefreshPath;

		return refreshPath;
	}

	/**
	 * Wraps one file in a list; returns true only when the stored error text is null or empty.
	 */
	public boolean startTransfer(File file, boolean removeExistedFiles,
			int timeout) throws MalformedURLException, IOException {

		ArrayList<File> list = new ArrayList<File>();

		list.add(file);

		this.errorMessage = startTransfer(list, removeExistedFiles, false,
				timeout);

		if ((this.errorMessage != null) && (this.errorMessage.length() != 0))
			return false;

		return true;
	}

	/**
	 * Same as the single-file upload, but never deletes an existing copy and uses the firmware
	 * form.
	 */
	public boolean startFirmwareTransfer(File file, int timeout)
			throws MalformedURLException, IOException {

		ArrayList<File> list = new ArrayList<File>();

		list.add(file);

		this.errorMessage = startTransfer(list, false, true, timeout);

		if ((this.errorMessage != null) && (this.errorMessage.length() != 0))
			return false;

		return true;
	}	

	/**
	 * Runs once before a batch. CLASSIC_UPLOAD loads the refresh page, FORM_UPLOAD_WITH_PASSWORD
	 * logs in and returns its cookie, and FORM_UPLOAD does nothing and returns null.
	 */
	public String preliminarTranferActions(int action) throws MalformedURLException, IOException {		

		String cookie = null;
		
		switch (action) {
		
		case CLASSIC_UPLOAD:
			
			if (this.refreshPath != null)
				this.refreshURL(this.getRefreshPath(this.refreshPath));			

			break;
		case FORM_UPLOAD_WITH_PASSWORD:			

			if (!this.device.requiresLoginPassword())
				throw new IOException(
						"Connection requires authentication. Configure user and password.");

			cookie = this.loginForm();

			// An empty cookie becomes null, so the upload routines skip the Cookie header.
			if (cookie.length() == 0)
				cookie = null;
		}
		
		return cookie;
	}
	
	/**
	 * Uploads one file with the mode and cookie already chosen; the result is the error text,
	 * empty on success.
	 */
	public String startTransfer(File file, int action, String cookie, boolean removeExistedFile, boolean firmware, int timeout) throws IOException {

		this.errorMessage = "";

		boolean complete = false;		
		
		// Deletion failures are swallowed so that a missing remote file does not stop the upload.
		if (removeExistedFile)
			try {

				this.device
						.deleteFile(this.destinationPath + file.getName(),
								7);
			} catch (DeviceException e) {
			}

		// -1 is the sentinel for the instance timeout.
		if (timeout == -1)
			timeout = this.timeOut;		

		int count = RETRIES_PER_FILE;		

		// An action other than the three modes attempts nothing, so all 500 passes run (about 50
		// seconds of sleeping) and the generic message is returned.
		while (!complete && (count > 0)) {

			switch (action) {
			case CLASSIC_UPLOAD:
				
				if (this.refreshPath != null)
					this.refreshURL(this.getRefreshPath(this.refreshPath));

				complete = transferWithCredentials(file, timeout);				

				break;
			case FORM_UPLOAD:			
			case FORM_UPLOAD_WITH_PASSWORD:
				
				if (!firmware) {
					
					complete = this.transferWithLoginForm(file, cookie, timeout);						
					
				} else {
					
					complete = this.transferFirmwareWithLoginForm(file, cookie, timeout);					
				}			
			}

			// The pause runs after every attempt, successful or not, before the read-back check.
			sleep(100);

			count--;

			if(complete && !firmware) {
				
				complete = fileExists(device.getIp(false), downloadMap.get(destinationPath),
						file.getName());
			}
			
			// Error text means the device answered with a refusal, so retrying stops at once.
			if (this.errorMessage != null && this.errorMessage.length() > 0) {

				complete = false;

				break;
			}
		}

		// The generic message is used only when no device-reported text exists.
		if (!complete && (this.errorMessage == null || this.errorMessage.length() == 0))
			this.errorMessage = "Could not upload file " + file.toString();		
		
		return this.errorMessage;
	}

	/**
	 * The mode is requested once and the login runs once, so every file in the list shares one
	 * cookie. An IOException from any file aborts the rest.
	 */
	public String startTransfer(ArrayList<File> list, boolean removeExistedFiles,
			boolean firmware, int timeout) throws MalformedURLException,
			IOException {	

		this.errorMessage = "";

		int action = this.getUploadType();		
		
		String cookie = preliminarTranferActions(action);

		String errors = "";

		for (int i = 0; i < list.size(); i++) {

			File file = list.get(i);

			// Each call resets errorMessage, which is why the collected result is written back
			// after the loop.
			String error = startTransfer(file, action, cookie, removeExistedFiles, firmware, timeout);

			// Only the last non-empty error is kept; if the first of two files fails and the
			// second succeeds, the first file's error is returned.
			if (error.length() > 0)
				errors = error;
		}

		this.errorMessage = errors;

		return this.errorMessage;
	}

	/**
	 * Logs in through three requests with redirects disabled: a GET of the login page for a first
	 * cookie, a POST of the credentials, and a GET of the post-login page. It returns the POST's
	 * cookie cut before its last ';', for example "SID=abc; path=/" becomes "SID=abc", or an empty
	 * string if none was set.
	 */
	private String loginForm() throws MalformedURLException, IOException {

		String location = HTTP_STRING + this.device.getIp(false) + "/"
				+ LOGIN_PAGE;

		String cookie = "";

		URL u = new URL(location);

		HttpURLConnection con = (HttpURLConnection) u.openConnection();

		con.setInstanceFollowRedirects(false);

		con.setReadTimeout(1000 * this.timeOut);

		con.setRequestMethod(GET);

		con.setDoOutput(true);

		con.setDoInput(true);

		con.setUseCaches(false);		

		int code = con.getResponseCode();		
		
		// 301, 302 and 303 are all treated as redirects whose Location becomes the next target.
		if ((code >= 301 && code <= 303) || code == 302)
			location = con.getHeaderField(LOCATION_HEADER);		

		cookie = con.getHeaderField(SET_COOKIE_HEADER);		

		if (cookie == null)
			cookie = "";

		else {
			
			// When the first GET sets a cookie, the credentials go to LOGIN_FORM_PATH instead of
			// the page or redirect target.
			cookie = cookie.substring(0, cookie.lastIndexOf(';'));
			
			location = HTTP_STRING + this.device.getIp(false) + LOGIN_FORM_PATH;
		}
		
		con.disconnect();
		
		u = new URL(location);

		con = (HttpURLConnection) u.openConnection();

		con.setInstanceFollowRedirects(false);

		con.setReadTimeout(1000 * this.timeOut);

		con.setRequestMethod(POST);

		con.setDoOutput(true);

		con.setDoInput(true);

		con.setUseCaches(false);

		if (cookie != null && cookie.length() > 0)
			con.setRequestProperty(COOKIE_HEADER, cookie);		

		con.setRequestProperty(CONTENT_TYPE_HEADER, ENCODED_CONTENT_TYPE);

		con.setRequestProperty(REFERER_HEADER, HTTP_STRING
				+ this.device.getIp(false) + "/" + LOGIN_PAGE);		
		
		OutputStream os = con.getOutputStream();		

		// URL-encoding keeps characters such as '&' or '=' in the credentials from splitting the
		// form fields.
		String loginUserName = URLEncoder.encode(this.device.getLogin(), "UTF-8"); //$NON-NLS-1$

		String loginPassword = URLEncoder.encode(this.device.getPassword(), "UTF-8"); //$NON-NLS-1$
		
		String postData = "cache=&protocol=http&username=" + loginUserName //$NON-NLS-1$
		+ "&password=" + loginPassword //$NON-NLS-1$
		+ "&btLogin=Login"; //$NON-NLS-1$

		os.write(postData.getBytes());

		os.flush();

		os.close();

		code = con.getResponseCode();

		if ((code >= 301 && code <= 303) || code == 302) {

			location = con.getHeaderField(LOCATION_HEADER);
			
			// A redirect back to the login page means the credentials were rejected.
			if(location.contains(LOGIN_PAGE)) {
				con.disconnect();
				throw new IOException("Invalid username or password");
			}
		}

		// The POST's cookie replaces the first one; if the POST sets none, an empty string is
		// returned.
		cookie = con.getHeaderField(SET_COOKIE_HEADER);

		if (cookie == null)
			cookie = "";
		else 			
			cookie = cookie.substring(0, cookie.lastIndexOf(';'));			
		
		con.disconnect();
		
		// Requests the POST's redirect target, or the previous location if the POST did not
		// redirect, sending the new cookie.
		u = new URL(location);

		con = (HttpURLConnection) u.openConnection();

		con.setInstanceFollowRedirects(false);

		con.setReadTimeout(1000 * this.timeOut);

		con.setRequestMethod(GET);

		con.setDoOutput(true);

		con.setDoInput(true);

		con.setUseCaches(false);

		if (cookie != null && cookie.length() > 0)
			con.setRequestProperty(COOKIE_HEADER, cookie);

		con.setRequestProperty(REFERER_HEADER, HTTP_STRING
				+ this.device.getIp(false) + '/' + HOME_PAGE);		

		code = con.getResponseCode();

		if ((code >= 301 && code <= 303) || code == 302)
			location = con.getHeaderField(LOCATION_HEADER);
		else
			location = HTTP_STRING + this.device.getIp(false)
					+ FORM_PATH_PYTHON;		

		con.disconnect();

		return cookie;
	}

	/**
	 * An interrupt ends the pause early and is otherwise ignored.
	 */
	private void sleep(long time) {

		try {
			Thread.sleep(time);

		} catch (InterruptedException e) {

		}
	}
	
	/**
	 * Returns true when a plain GET opens an input stream; HttpURLConnection throws IOException on
	 * error statuses such as 404, which gives false. A trailing "/" is added to the path if
	 * missing.
	 */
	public static boolean fileExists(String device, String path, String fileName) {

		HttpURLConnection conn = null;

		if(path != null && !path.endsWith("/"))
			path += "/";
		
		try {

			URL url = new URL(HTTP_STRING + device + path + fileName);

			if (url == null)
				return false;

			conn = (HttpURLConnection) url.openConnection();

			conn.getInputStream();

		} catch (MalformedURLException ex) {

			return false;
		} catch (IOException ex) {

			return false;

		} finally {

			if (conn != null)
				conn.disconnect();
		}

		return true;
	}	

	/**
	 * Requests the login page without following redirects: 200 selects the password form upload,
	 * 303 the form upload without login, and 404 or any other status the classic upload.
	 */
	public int getUploadType() throws MalformedURLException, IOException {

		int uploadType = CLASSIC_UPLOAD;

		String location = HTTP_STRING + this.device.getIp(false) + "/"
				+ LOGIN_PAGE;

		URL u = new URL(location);

		HttpURLConnection con = (HttpURLConnection) u.openConnection();

		con.setInstanceFollowRedirects(false);

		con.setReadTimeout(1000 * this.timeOut);

		con.setRequestMethod(GET);

		con.setDoOutput(true);

		con.setDoInput(true);

		con.setUseCaches(false);

		int code = con.getResponseCode();

		con.disconnect();

		switch (code) {

		case 200:

			uploadType = FORM_UPLOAD_WITH_PASSWORD;

			break;

		case 303:

			uploadType = FORM_UPLOAD;

			break;

		case 404:

			uploadType = CLASSIC_UPLOAD;

			break;

		}

		return uploadType;
	}

	/**
	 * Posts through ClientHttpRequest, adding the login and password joined by ':' and passed
	 * through Base64Utils.encodeString when the device requires a login. The boolean comes from
	 * searchError on the response.
	 */
	private boolean transferWithCredentials(File file, int timeout)
			throws MalformedURLException, IOException {

		boolean success = false;

		InputStream in;

		if (!this.device.requiresLoginPassword()) {

			try {
				in = ClientHttpRequest.post(new URL(HTTP_STRING
						+ this.device.getIp(false) + this.path
						+ "?id=" + new Date().getTime()), this.param, file,
						timeout);

			} catch (IOException e) {

				throw e;
			}

		} else {

			try {
				in = ClientHttpRequest.post(new URL(HTTP_STRING
						+ this.device.getIp(false) + this.path
						+ "?id=" + new Date().getTime()), Base64Utils
						.encodeString(this.device.getLogin() + ":"
								+ this.device.getPassword()), this.param, file,
						timeout);

			} catch (IOException ioe) {

				// These two connection errors are reported as rejected credentials; any other
				// IOException is rethrown unchanged.
				if (ioe.getMessage().toLowerCase().contains("connection reset")
						|| (ioe.getMessage().toLowerCase()
								.contains("error writing to server"))) {

					throw new IOException(
							"Connection requires authentication. User or password not valid.");
				}

				throw ioe;
			}
		}

		success = this.searchError(in);

		return success;
	}

	/**
	 * Builds a two-part multipart body by hand (a currentdirectory field with destinationPath,
	 * then the file) and posts it with the session cookie. It then issues a GET to the redirect
	 * target, or to the form URL if there was no redirect, and scans that page with searchError.
	 */
	private boolean transferWithLoginForm(File file, String cookie, int timeout)
			throws MalformedURLException, IOException {		

		boolean success = false;

		String location = HTTP_STRING + this.device.getIp(false) + this.path;		
		
		// The boundary is 27 dashes plus three random strings; each part opens with "--" plus the
		// boundary and the body ends with the boundary followed by "--".
		String boundary = "---------------------------"
				+ ClientHttpRequest.randomString()
				+ ClientHttpRequest.randomString()
				+ ClientHttpRequest.randomString();

		URL u = new URL(location);

		HttpURLConnection con = (HttpURLConnection) u.openConnection();		
		
		try {

			con.setInstanceFollowRedirects(false);

			con.setReadTimeout(1000 * timeout);

			con.setRequestMethod(POST);

			con.setDoOutput(true);

			con.setDoInput(true);

			if (cookie != null && cookie.length() > 0)
				con.setRequestProperty(COOKIE_HEADER, cookie);					

			con.setRequestProperty(ACCEPT_LANGUAGE_HEADER, ENGLISH_LANGUAGE);

			con.setRequestProperty(ACCEPT_ENCODING_HEADER, GZIP_ENCODING);

			con.setRequestProperty(KEEP_ALIVE_HEADER, KEEP_ALIVE_VALUE);						

			con.setRequestProperty("Content-Type", "multipart/form-data; boundary="
					+ boundary);

			con.setRequestProperty(REFERER_HEADER, HTTP_STRING + this.device.getIp(false) + this.getRefreshPath(this.refreshPath));

			OutputStream out = con.getOutputStream();
			
			out.write("--".getBytes());

			out.write(boundary.getBytes());

			out.write(LINE_FEED.getBytes());

			out.write("Content-Disposition: form-data; name=\"currentdirectory\""
					.getBytes());

			out.write(LINE_FEED.getBytes());

			out.write(LINE_FEED.getBytes());

			out.write(this.destinationPath.getBytes());

			out.write(LINE_FEED.getBytes());

			out.write("--".getBytes());

			out.write(boundary.getBytes());

			out.write(LINE_FEED.getBytes());

			out.write(("Content-Disposition: form-data; name=\"file\"")
					.getBytes());

			out.write("; filename=\"".getBytes());

			// The filename sent is the local path as given by file.getPath(), not only the file
			// name.
			out.write(file.getPath().getBytes());

			out.write('\"');

			out.write(LINE_FEED.getBytes());

			out.write("Content-Type: ".getBytes());

			String type = HttpURLConnection.guessContentTypeFromName(file.getPath());

			// Content type falls back to text/plain when none can be guessed from the name.
			if (type == null)
				type = "text/plain";

			out.write(type.getBytes());

			out.write(LINE_FEED.getBytes());

			out.write(LINE_FEED.getBytes());

			ClientHttpRequest.pipe(new FileInputStream(file), out);

			out.write(LINE_FEED.getBytes());

			out.write("--".getBytes());

			out.write(boundary.getBytes());

			out.write("--".getBytes());

			out.write(LINE_FEED.getBytes());

			out.flush();

			out.close();

			int code = con.getResponseCode();
			
			// A redirect to the login page means the session cookie was not accepted.
			if ((code >= 301 && code <= 303) || code == 302) {

				location = con.getHeaderField(LOCATION_HEADER);
				
				if(location.contains(LOGIN_PAGE)) {
					con.disconnect();
					throw new IOException("Invalid username or password");
				}				
				
			}			

			con.disconnect();

			u = new URL(location);

			con = (HttpURLConnection) u.openConnection();

			con.setInstanceFollowRedirects(false);

			// The follow-up GET uses the instance timeout, not the per-call one.
			con.setReadTimeout(1000 * this.timeOut);

			con.setRequestMethod(GET);

			con.setDoOutput(true);

			con.setDoInput(true);

			if (cookie != null && cookie.length() > 0)
				con.setRequestProperty(COOKIE_HEADER, cookie);										

			con.setRequestProperty(ACCEPT_LANGUAGE_HEADER, ENGLISH_LANGUAGE);

			con.setRequestProperty(ACCEPT_ENCODING_HEADER, GZIP_ENCODING);

			con.setRequestProperty(KEEP_ALIVE_HEADER, KEEP_ALIVE_VALUE);						

			con.setRequestProperty("Content-Type", "multipart/form-data; boundary="
					+ boundary);

			con.setRequestProperty(REFERER_HEADER, HTTP_STRING + this.device.getIp(false) + this.getRefreshPath(this.refreshPath));

			InputStream in = con.getInputStream();

			success = this.searchError(in);

		} finally {

			con.disconnect();
		}

		return success;
	}		
	
	
	/**
	 * Differs from the form upload in its fields (storage=firmware, then the file under
	 * "firmware"), its octet-stream fallback type, its firmware-page Referer and the missing
	 * Keep-Alive header. It reads the POST response directly instead of following a redirect.
	 * Success means no error marker was found, so a page without any marker still counts as
	 * success.
	 */
	private boolean transferFirmwareWithLoginForm(File file, String cookie, int timeout) throws MalformedURLException, IOException {		
		
		String location = HTTP_STRING + this.device.getIp(false) + this.path;		
		
		String boundary = "---------------------------"
				+ ClientHttpRequest.randomString()
				+ ClientHttpRequest.randomString()
				+ ClientHttpRequest.randomString();

		URL u = new URL(location);

		HttpURLConnection con = (HttpURLConnection) u.openConnection();
		
		try {

			con.setInstanceFollowRedirects(false);

			con.setReadTimeout(1000 * timeout);

			con.setRequestMethod(POST);

			con.setDoOutput(true);

			con.setDoInput(true);

			if (cookie != null && cookie.length() > 0)
				con.setRequestProperty(COOKIE_HEADER, cookie);					

			con.setRequestProperty(ACCEPT_LANGUAGE_HEADER, ENGLISH_LANGUAGE);

			con.setRequestProperty(ACCEPT_ENCODING_HEADER, GZIP_ENCODING);					

			con.setRequestProperty("Content-Type", "multipart/form-data; boundary="
					+ boundary);

			con.setRequestProperty(REFERER_HEADER, HTTP_STRING + this.device.getIp(false) + FIRMWARE_UPDATE_PAGE);

			OutputStream out = con.getOutputStream();
			
			out.write("--".getBytes());

			out.write(boundary.getBytes());

			out.write(LINE_FEED.getBytes());

			out.write("Content-Disposition: form-data; name=\"storage\""
					.getBytes());

			out.write(LINE_FEED.getBytes());

			out.write(LINE_FEED.getBytes());

			out.write(FIRMWARE_PARAM.getBytes());

			out.write(LINE_FEED.getBytes());

			out.write("--".getBytes());

			out.write(boundary.getBytes());

			out.write(LINE_FEED.getBytes());

			out.write(("Content-Disposition: form-data; name=\"" + FIRMWARE_PARAM + "\"")
					.getBytes());

			out.write("; filename=\"".getBytes());

			out.write(file.getPath().getBytes());

			out.write('\"');

			out.write(LINE_FEED.getBytes());

			out.write("Content-Type: ".getBytes());

			String type = HttpURLConnection.guessContentTypeFromName(file.getPath());

			if (type == null)
				type = "application/octet-stream";

			out.write(type.getBytes());

			out.write(LINE_FEED.getBytes());

			out.write(LINE_FEED.getBytes());

			ClientHttpRequest.pipe(new FileInputStream(file), out);

			out.write(LINE_FEED.getBytes());

			out.write("--".getBytes());

			out.write(boundary.getBytes());

			out.write("--".getBytes());

			out.write(LINE_FEED.getBytes());

			out.flush();

			out.close();	
			
			InputStream in = con.getInputStream();

			BufferedReader buffer = new BufferedReader(new InputStreamReader(
					in));

			String line = null;

			boolean isError = false;

			// The line following the error marker holds the device's reason for refusing the image
			while ((line = buffer.readLine()) != null) {
				// In debug mode every response line is echoed to standard output.
				if (DevicePlugin.getDefault().isDebugging())
					System.out.println(line);
				// Only the first error is kept, cut before the first '<'; "Bad image</p>" becomes
				// "Bad image".
				if (isError && this.errorMessage.length() == 0)
					this.errorMessage = line.substring(0, line.indexOf("<"));
				isError = line.contains(ERROR_STATUS);
			}

			in.close();

		} finally {

			con.disconnect();
		}		

		return this.errorMessage.length() == 0;
	}
	
	/**
	 * Stops at the first status or error marker and reads the line after it. It returns true only
	 * for a success marker and false when no marker appears at all. For the lines '<div
	 * class="error-message">' and 'Too large<br>', errorMessage becomes "Too large" and the result
	 * is false.
	 */
	private boolean searchError(InputStream in) throws IOException {

		boolean success = false;

		BufferedReader buffer = new BufferedReader(new InputStreamReader(in));

		String line = null;

		boolean isTheLine = false;

		boolean isError = false;

		boolean bSearch = true;

		while (bSearch && ((line = buffer.readLine()) != null)) {

			if (!isTheLine && line.contains(SUCCESS_STATUS)) {

				isTheLine = true;

				isError = false;

				continue;
			}

			if (!isTheLine && line.contains(ERROR_STATUS)) {

				isTheLine = true;

				isError = true;

				continue;
			}

			// The line following the status marker holds the message text
			if (isTheLine) {

				isTheLine = false;

				success = !isError;

				// The message is the text before the first '<' on the line after the error marker.
				if (!success)
					this.errorMessage = line.substring(0, line.indexOf("<"));

				bSearch = false;
			}
		}

		in.close();

		return success;
	}

	/**
	 * Holds the last transfer's outcome; empty after a successful transfer.
	 */
	public String getErrorMessage() {

		return this.errorMessage;
	}	

	/**
	 * Loads the page at the device address and reads the whole body, discarding it; a leading "/"
	 * is added and null does nothing.
	 */
	private void refreshURL(String refreshPath) throws IOException {

		if (refreshPath == null)
			return;

		if (!refreshPath.startsWith("/"))
			refreshPath = "/" + refreshPath;

		URL url = new URL(HTTP_STRING + this.device.getIp(false)
				+ refreshPath);

		HttpURLConnection myConn = (HttpURLConnection) url.openConnection();

		myConn.setUseCaches(false);

		InputStream myStream = myConn.getInputStream();

		InputStreamReader myBuffer = new InputStreamReader(myStream);

		BufferedReader myReader = new BufferedReader(myBuffer);

		while (myReader.readLine() != null) {
			;			
		}

		myReader.close();

		myBuffer.close();

		myStream.close();

		myConn.disconnect();
	}
}
