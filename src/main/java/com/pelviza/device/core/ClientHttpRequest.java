package com.pelviza.device.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Helpers to post one file as a multipart/form-data request.
 */
class ClientHttpRequest {

	private static final Random random = new Random();

	/**
	 * Posts a file as the given form field and returns the reply stream.
	 */
	public static InputStream post(URL url, String paramName, File file, int timeout) throws IOException {
		return post(url, null, paramName, file, timeout);
	}

	/**
	 * Posts a file as the given form field with a Basic credential (when not
	 * null) and returns the reply stream.
	 */
	public static InputStream post(URL url, String base64Credentials, String paramName, File file, int timeout) throws IOException {
		String boundary = "---------------------------" + randomString() + randomString() + randomString();
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setConnectTimeout(timeout * 1000);
		con.setReadTimeout(timeout * 1000);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		if (base64Credentials != null)
			con.setRequestProperty("Authorization", "Basic " + base64Credentials);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = con.getOutputStream();
		String type = HttpURLConnection.guessContentTypeFromName(file.getName());
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + paramName
				+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
				+ (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes());
		try (InputStream in = new FileInputStream(file)) {
			pipe(in, out);
		}
		out.write(("\r\n--" + boundary + "--\r\n").getBytes());
		out.close();
		if (con.getResponseCode() >= 400)
			throw new IOException("Server returned HTTP response code: " + con.getResponseCode() + " for URL: " + url);
		return con.getInputStream();
	}

	/**
	 * Returns a random alphanumeric string.
	 */
	public static String randomString() {
		return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
	}

	/**
	 * Copies the input stream into the output stream.
	 */
	public static void pipe(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
		out.flush();
	}
}
