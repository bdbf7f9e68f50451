// Replacement for the maker's RCI plug-in class, which cannot be had: the RCI engine over HTTP,
// posting each request to http://<host>/UE/rci (Basic credential when user and password are set).
package com.pelviza.workbench.rci;

import com.pelviza.workbench.rci.model.AbstractRCISCIHandler;
import com.pelviza.workbench.rci.utils.Base64Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RCIHandler extends AbstractRCISCIHandler {

	public RCIHandler(String hostIp, String user, String password) {
		super(hostIp, user, password);
	}

	@Override
	public String sendRequest(String rciRequest, int timeout) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://" + getHostIP() + "/UE/rci").openConnection();
		con.setConnectTimeout(timeout * 1000);
		con.setReadTimeout(timeout * 1000);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "text/xml");
		// Only this handler's credential is sent, never the JVM-wide default authenticator's.
		con.setAuthenticator(new Authenticator() {});
		if (getUser() != null && getPassword() != null && getUser().length() > 0)
			con.setRequestProperty("Authorization", "Basic " + Base64Utils.encodeString(getUser() + ":" + getPassword()));
		try (OutputStream out = con.getOutputStream()) {
			out.write(rciRequest.getBytes(StandardCharsets.UTF_8));
		}
		if (con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
			throw new IOException("Connection requires authentication (HTTP 401)");
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
