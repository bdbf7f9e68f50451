// Replacement for the maker's workbench class, which cannot be had: an FTP session, handing on to
// commons-net's FTPClient.
package com.pelviza.workbench.core.io.ftp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FTPConnection {

	private final FTPClient client = new FTPClient();

	public boolean connect(String host, int port, int timeoutMs) throws IOException {
		client.setConnectTimeout(timeoutMs);
		client.setDefaultTimeout(timeoutMs);
		client.connect(host, port);
		return client.getReplyCode() / 100 == 2;
	}

	public boolean login(String user, String password) throws IOException {
		if (!client.login(user, password))
			return false;
		client.enterLocalPassiveMode();
		return client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	public String getLastFullServerReply() {
		return client.getReplyString();
	}

	public boolean uploadFile(String remotePath, String localPath) throws IOException {
		try (InputStream in = new FileInputStream(localPath)) {
			return client.storeFile(remotePath, in);
		}
	}

	public boolean downloadFile(String remotePath, String localPath) throws IOException {
		try (OutputStream out = new FileOutputStream(localPath)) {
			return client.retrieveFile(remotePath, out);
		}
	}

	public void disconnect() {
		try {
			if (client.isConnected()) {
				client.logout();
				client.disconnect();
			}
		} catch (IOException e) {
			// The connection is gone already.
		}
	}
}
