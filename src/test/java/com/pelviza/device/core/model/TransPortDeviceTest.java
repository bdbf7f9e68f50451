/*
 * Checks TransPortDevice against one simulated TransPort that is served by both a web server and
 * an FTP server on the same loopback address, with a user and password set. The file transfer test
 * round-trips 70,000 seeded bytes and compares them with the simulated device's root directory.
 * The autostart test checks reboot and script execution against the device's autostart settings
 * and its run log.
 */
package com.pelviza.device.core.model;

import static org.junit.jupiter.api.Assertions.*;

import com.pelviza.device.Host;
import com.pelviza.device.core.DeviceException;
import com.pelviza.standins.DeviceFtpServer;
import com.pelviza.standins.DeviceWebServer;
import com.pelviza.standins.SimulatedDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TransPortDeviceTest {

	static SimulatedDevice transport;
	static DeviceWebServer web;
	static DeviceFtpServer ftp;

	@BeforeAll
	static void start() throws Exception {
		Host.start();
		transport = new SimulatedDevice("TransPort WR21", "00:04:2D:01:02:03", "127.0.0.31", "0x00042D010203");
		transport.user = "username";
		transport.password = "password";
		web = new DeviceWebServer(transport, "127.0.0.31", 80);
		ftp = new DeviceFtpServer(transport, "127.0.0.31", 21);
	}

	@AfterAll
	static void stop() {
		web.stop();
		ftp.stop();
	}

	static TransPortDevice device(String password) {
		// Every client uses the same fixed user name, and only the password varies between tests.
		return new TransPortDevice("127.0.0.31", "TransPort WR21", "username", password, 23, 5, 60);
	}

	@Test
	void ftpRoundTrip() throws Exception {
		byte[] data = new byte[70_000];
		new Random(2).nextBytes(data);
		File source = Files.write(Files.createTempFile("up", ".py"), data).toFile();
		assertTrue(device("password").uploadFile(source, "main.py", 5));
		assertArrayEquals(data, Files.readAllBytes(transport.root.resolve("main.py")));
		File copy = Files.createTempFile("down", ".py").toFile();
		assertTrue(device("password").downloadFile("main.py", copy, 5));
		assertArrayEquals(data, Files.readAllBytes(copy.toPath()));

		// Failures surface as a DeviceException carrying the FTP reply code: 530 for the rejected
		// login, 550 for the missing file.
		DeviceException e = assertThrows(DeviceException.class, () -> device("wrong").uploadFile(source, "main.py", 5));
		assertTrue(e.getMessage().contains("530"), e.getMessage());
		e = assertThrows(DeviceException.class, () -> device("password").downloadFile("absent.py", copy, 5));
		assertTrue(e.getMessage().contains("550"), e.getMessage());
	}

	@Test
	void autostartOnTunnelOne() throws Exception {
		TransPortDevice d = device("password");
		// Slot 0 is stored in autostart entry 1 on the device, and the empty fourth argument is
		// accepted.
		assertTrue(d.setAutoStartScript(0, true, "main.py arg", "", 5));
		assertEquals("main.py arg", transport.setting("autostart", 1, "cmd"));
		assertEquals("main.py arg", d.getPythonAutostartCommand(0, 5));
		assertEquals("on", d.isPythonAutostartEnabled(0, 5));
		// Counted before and after, so the check holds however many reboots earlier tests caused.
		int reboots = transport.reboots;
		assertTrue(d.reboot(5));
		assertEquals(reboots + 1, transport.reboots);
		assertEquals("main.py arg", transport.ran.get(transport.ran.size() - 1));
		assertTrue(d.enableAutostartPythonScript(0, false, 5));
		assertEquals("off", d.isPythonAutostartEnabled(0, 5));

		// The argument is joined to the script with a space, and the run appears as the last entry
		// in transport.ran.
		assertTrue(d.executePythonScript("other.py", new String[] {"1"}, true, 5));
		assertEquals("other.py 1", transport.ran.get(transport.ran.size() - 1));
		// Slot 7 has no autostart entry, so the read throws.
		assertThrows(DeviceException.class, () -> d.getPythonAutostartCommand(7, 5));
	}
}
