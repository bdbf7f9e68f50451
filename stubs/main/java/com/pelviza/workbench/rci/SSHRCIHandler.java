// Replacement for the maker's RCI plug-in class, which cannot be had: the RCI engine over SSH
// (ganymed-ssh2, port 22): runs the gateway's rci command with the request on its standard input.
package com.pelviza.workbench.rci;

import com.pelviza.workbench.rci.model.AbstractRCISCIHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;

public class SSHRCIHandler extends AbstractRCISCIHandler {

	public SSHRCIHandler(String hostIp, String user, String password) {
		super(hostIp, user, password);
	}

	@Override
	public String sendRequest(String rciRequest, int timeout) throws IOException {
		errorMessage = "";
		Connection connection = new Connection(getHostIP());
		try {
			connection.connect(null, timeout * 1000, timeout * 1000);
			if (!connection.authenticateWithPassword(getUser(), getPassword()))
				throw new IOException("Connection requires authentication: login/password rejected by " + getHostIP());
			Session session = connection.openSession();
			try {
				session.execCommand("rci");
				try (OutputStream in = session.getStdin()) {
					in.write(rciRequest.getBytes(StandardCharsets.UTF_8));
				}
				try (InputStream out = session.getStdout()) {
					return new String(out.readAllBytes(), StandardCharsets.UTF_8);
				}
			} finally {
				session.close();
			}
		} catch (IOException e) {
			errorMessage = e.getMessage();
			throw e;
		} finally {
			connection.close();
		}
	}
}
