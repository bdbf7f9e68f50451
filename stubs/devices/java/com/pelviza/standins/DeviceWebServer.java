// Stand-in for a device's web server (not the maker's code): the HTTP front end of a SimulatedDevice
// on its own 127.0.0.x address, port 80. /UE/rci answers RCI; login.htm answers 404 (classic
// upload), 303 (form upload) or 200 (login form) as the device is set up; the upload forms store
// files in the device's file system and report on the status-message / error-message lines; the
// firmware form records the image; /FS/... serves the device's files. Basic auth guards /UE/rci,
// /FS and the classic forms when the device has a password; the login form gives a session cookie.
package com.pelviza.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DeviceWebServer {

	private static final Map<String, String> FORM_FOLDERS = Map.of(
			"/Forms/python_files_1", "/WEB/python/", "/Forms/web_files_new_1", "/WEB/", "/Forms/mesh_fw_setup_2", "/WEB/mesh/");
	private static final Set<String> PAGES = Set.of("/config/applications/python_files.htm", "/admin/web_files_new.htm",
			"/config/mesh/mesh_fw_setup.htm", "/admin/upgrade_firmware_new.htm", "/home.htm");

	private final SimulatedDevice device;
	private final HttpServer server;
	private final Set<String> sessions = new HashSet<>();
	private String lastStatus = "";
	private boolean lastFailed;

	public DeviceWebServer(SimulatedDevice device, String address, int port) throws IOException {
		this.device = device;
		server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.equals("/login.htm"))
				login(ex);
			else if (path.equals("/Forms/login_1"))
				loginForm(ex, new String(body, StandardCharsets.UTF_8));
			else if (PAGES.contains(path))
				send(ex, 200, statusPage());
			else if (!authorized(ex))
				unauthorized(ex, path);
			else if (path.equals("/UE/rci") && ex.getRequestMethod().equals("POST"))
				send(ex, 200, device.answer(new String(body, StandardCharsets.UTF_8)));
			else if (path.startsWith("/FS/") && ex.getRequestMethod().equals("GET")) {
				Path file = device.file(path.substring(3));
				if (Files.isRegularFile(file))
					send(ex, 200, Files.readAllBytes(file));
				else
					send(ex, 404, "Not found");
			} else if ((FORM_FOLDERS.containsKey(path) || path.equals("/Forms/upgrade_firmware_new_1")) && ex.getRequestMethod().equals("POST"))
				upload(ex, path, body);
			else
				send(ex, 404, "Not found");
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e.getMessage()));
		}
	}

	/** Basic auth on a device with a password; the login form's session cookie stands in for it. */
	private boolean authorized(HttpExchange ex) {
		if (device.password == null)
			return true;
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (device.uploadMode == 200 && cookie != null && sessions.contains(cookie))
			return true;
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString((device.user + ":" + device.password).getBytes());
		return expected.equals(auth);
	}

	/** A form post of the login-form device goes back to the login page; the rest asks for Basic auth. */
	private void unauthorized(HttpExchange ex, String path) throws IOException {
		if (device.uploadMode == 200 && path.startsWith("/Forms/"))
			redirect(ex, "/login.htm", null);
		else {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"device\"");
			send(ex, 401, "Unauthorized");
		}
	}

	private void login(HttpExchange ex) throws IOException {
		if (device.uploadMode == 200) {
			String session = "SID=" + UUID.randomUUID();
			ex.getResponseHeaders().set("Set-Cookie", session + "; path=/");
			send(ex, 200, "<form action=\"/Forms/login_1\" method=\"post\"></form>");
		} else if (device.uploadMode == 303)
			redirect(ex, "/home.htm", null);
		else
			send(ex, 404, "Not found");
	}

	private void loginForm(HttpExchange ex, String form) throws IOException {
		Map<String, String> fields = new HashMap<>();
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !fields.getOrDefault("username", "").equals(device.user) || !fields.getOrDefault("password", "").equals(device.password)) {
			redirect(ex, "/login.htm", null);
			return;
		}
		sessions.add(cookie);
		redirect(ex, "/home.htm", cookie + "; path=/");
	}

	private void redirect(HttpExchange ex, String location, String cookie) throws IOException {
		ex.getResponseHeaders().set("Location", "http://" + ex.getLocalAddress().getAddress().getHostAddress() + location);
		if (cookie != null)
			ex.getResponseHeaders().set("Set-Cookie", cookie);
		send(ex, 303, "");
	}

	private void upload(HttpExchange ex, String path, byte[] body) throws IOException {
		Map<String, byte[]> parts = new HashMap<>();
		Map<String, String> names = new HashMap<>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		// Everything after "boundary=" becomes the boundary, so a quoted boundary would keep its
		// quotes and any parameter after it would be taken into it. The multipart/form-data header
		// syntax allows both. The boundary that ClientHttpRequest.post writes is unquoted and
		// comes last, so it parses here.
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
			int next = indexOf(body, boundary, start + boundary.length);
			if (headersEnd < 0 || next < 0)
				break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			String name = attribute(headers, "name");
			parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
			if (attribute(headers, "filename") != null)
				names.put(name, Path.of(attribute(headers, "filename")).getFileName().toString());
			start = next;
		}
		if (path.equals("/Forms/upgrade_firmware_new_1")) {
			byte[] image = parts.get("firmware");
			lastFailed = image == null || image.length == 0;
			lastStatus = lastFailed ? "No firmware image received" : "Firmware " + names.get("firmware") + " updated";
			if (!lastFailed)
				device.firmware = names.get("firmware") + ":" + image.length;
		} else {
			String folder = parts.containsKey("currentdirectory") ? new String(parts.get("currentdirectory")).trim() : FORM_FOLDERS.get(path);
			byte[] data = parts.get("file");
			String refused = data == null ? "No file received" : device.store(folder + names.get("file"), data);
			lastFailed = refused != null;
			lastStatus = lastFailed ? refused : "File " + names.get("file") + " uploaded";
		}
		if (device.uploadMode == 404 || path.equals("/Forms/upgrade_firmware_new_1"))
			send(ex, 200, statusPage());
		else
			redirect(ex, FORM_FOLDERS.containsKey(path) ? "/config/applications/python_files.htm" : "/admin/upgrade_firmware_new.htm", null);
	}

	private String statusPage() {
		return "<html><body>\n<div id=" + (lastFailed ? "\"error-message\"" : "\"status-message\"") + ">\n" + lastStatus + "</div>\n</body></html>\n";
	}

	private static String attribute(String headers, String name) {
		// A parameter is found only when written as "; name=" followed by a quoted value, with
		// exactly one space after the semicolon. MIME header syntax also allows other spacing and
		// unquoted values, and this stub reads neither.
		int i = headers.indexOf("; " + name + "=\"");
		if (i < 0)
			return null;
		int from = i + name.length() + 4;
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
