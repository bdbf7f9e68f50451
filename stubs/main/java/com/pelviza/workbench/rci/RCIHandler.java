// Replacement for the maker's RCI plug-in class, which cannot be had: the RCI engine over HTTP,
// posting each request to http://<host>/UE/rci (Basic credential when user and password are set).
package com.pelviza.workbench.rci;

import com.pelviza.workbench.rci.model.AbstractRCISCIHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class RCIHandler extends AbstractRCISCIHandler {

	public RCIHandler(String hostIp, String user, String password) {
		super(hostIp, user, password);
	}

	@Override
	public String sendRequest(String rciRequest, int timeout) throws IOException {
		errorMessage = "";
		try {
			HttpURLConnection con = (HttpURLConnection) new URL("http://" + getHostIP() + "/UE/rci").openConnection();
			if (postXml(con, rciRequest, timeout) == HttpURLConnection.HTTP_UNAUTHORIZED)
				throw new IOException("Connection requires authentication (HTTP 401)");
			return readReply(con);
		} catch (IOException e) {
			errorMessage = e.getMessage();
			throw e;
		}
	}
}
