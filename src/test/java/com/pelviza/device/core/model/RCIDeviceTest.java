/*
 * Exercises RCIDevice against three SimulatedDevice instances, each served over HTTP by its own
 * DeviceWebServer on a separate loopback address. The class setup starts Host and the three
 * servers once. Every test then builds new RCIDevice objects through the two factory helpers, so
 * all tests share the simulated devices' state. Assertions read results both through RCIDevice and
 * directly from the simulated devices' fields and settings. The tests that change the login
 * password or the maximum file size put them back in finally blocks.
 */
package com.pelviza.device.core.model;

import static org.junit.jupiter.api.Assertions.*;

import com.pelviza.device.Host;
import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.TransferHttpPostFile;
import com.pelviza.standins.DeviceWebServer;
import com.pelviza.standins.SimulatedDevice;
import com.pelviza.workbench.rci.model.RemoteFile;
import com.pelviza.workbench.rci.model.RemoteFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RCIDeviceTest {

	/**
	 * Shared by every test: classic needs no login, login demands a user and password, and form
	 * has no credentials but a different uploadMode from classic.
	 */
	static SimulatedDevice classic, login, form;
	/**
	 * Kept so that stop can shut down all three servers after the last test.
	 */
	static DeviceWebServer[] servers;

	@BeforeAll
	static void start() throws Exception {
		Host.start();
		classic = new SimulatedDevice("ConnectPort X4", "00:40:9D:11:22:33", "127.0.0.21", "0x00409D112233");
		login = new SimulatedDevice("ConnectPort X2", "00:40:9D:44:55:66", "127.0.0.22", "0x00409D445566");
		// The three devices differ in uploadMode, with classic keeping its default.
		// filesInEachUploadMode relies on this to cover three modes with one loop.
		login.uploadMode = 200;
		login.user = "root";
		login.password = "dbps";
		form = new SimulatedDevice("ConnectPort X5", "00:40:9D:77:88:99", "127.0.0.23", "0x00409D778899");
		form.uploadMode = 303;
		servers = new DeviceWebServer[] {new DeviceWebServer(classic, "127.0.0.21", 80),
				new DeviceWebServer(login, "127.0.0.22", 80), new DeviceWebServer(form, "127.0.0.23", 80)};
	}

	@AfterAll
	static void stop() {
		for (DeviceWebServer server : servers)
			server.stop();
	}

	/**
	 * Client with the third argument false and no user or password, unlike loginDevice.
	 */
	static RCIDevice device(String ip) {
		return new RCIDevice(ip, null, false, null, null);
	}

	/**
	 * Always targets the login device. A password other than the one set in start makes later
	 * calls throw, as validateConnection and wrongCredentialFailsQueries show.
	 */
	static RCIDevice loginDevice(String password) {
		return new RCIDevice("127.0.0.22", null, true, "root", password);
	}

	@Test
	void queriesAndDerivedGetters() throws Exception {
		RCIDevice d = device("127.0.0.21");
		// The returned map goes from group name to an object whose getCommand(name).getValue()
		// gives that element's text.
		assertEquals("ConnectPort X4", d.getDeviceState(5).get("device_info").getCommand("product").getValue());
		assertTrue(d.getDeviceSettings(5).containsKey("boot"));
		assertEquals("00:40:9D:11:22:33", d.getDeviceInfoRequest(5).get("device_info").getCommand("mac").getValue());
		assertTrue(d.getDeviceStateString(5).contains("<firmwaresoftrevstr>2.8.1.4</firmwaresoftrevstr>"));
		assertTrue(d.getDeviceSettingsString(5).contains("<description>ConnectPort X4 device</description>"));
		assertEquals("ConnectPort X4 device", d.getDeviceDescription(true));
		assertEquals("00000000-00000000-00409DFF-FF112233", d.getDeviceID(true));
		assertEquals("2.8.1.4", d.getFirmwareVersion(true));
		assertEquals("00:40:9D:11:22:33", d.getMacAddress(true));
		assertEquals("127.0.0.21", d.getIp(true));
		// Gateway, subnet mask and the DHCP flag are not set in start, so these expected values
		// are the simulated device's defaults.
		assertEquals("127.0.0.1", d.getGateway(true));
		assertEquals("255.255.255.0", d.getSubnetMask(true));
		assertFalse(d.usesDHCP(true));
		assertEquals("ConnectPort X4", d.getDeviceType(true, 5));
		// Two clients built from the same address must compare equal, so equality does not rest on
		// object identity.
		assertEquals(new RCIDevice("127.0.0.21"), new RCIDevice("127.0.0.21"));
	}

	@Test
	void configuration() throws Exception {
		RCIDevice d = device("127.0.0.23");
		// A static setting with DHCP off. The gateway read back afterwards shows the change
		// reached the boot group.
		assertTrue(d.setNetworkConfiguration(false, "10.1.2.3", "255.0.0.0", "10.0.0.1", 5));
		assertEquals("10.1.2.3", d.getNetworkConfiguration(5).get("boot").getCommand("ip").getValue());
		assertEquals("10.0.0.1", d.getGateway(true));
		// Switching DHCP on passes null for the address, mask and gateway.
		assertTrue(d.setNetworkConfiguration(true, null, null, null, 5));
		assertTrue(d.usesDHCP(true));
		assertTrue(d.setiDigiConfiguration(true, "cloud.example", "lan", 30, 1, 5));
		assertEquals("cloud.example", d.getiDigiConfiguration(5).get("mgmtconnection").getCommand("serverAddress").getValue());
		// Restoring defaults turns DHCP off again and leaves mgmtconnection entry 1 disabled,
		// although it was enabled two calls earlier.
		assertTrue(d.restoreFactoryDefaults(5));
		assertFalse(d.usesDHCP(true));
		assertEquals("off", form.setting("mgmtconnection", 1, "connectionEnabled"));
		// Counted before and after, so the check holds however many reboots earlier tests caused.
		int reboots = form.reboots;
		assertTrue(d.reboot(5));
		assertEquals(reboots + 1, form.reboots);
		// Removing the setting makes getGateway return null rather than throw. The setting is not
		// put back, so later tests against form see no gateway.
		form.withoutSetting("boot", "gateway");
		assertNull(d.getGateway(true));
	}

	@Test
	void pythonAutostart() throws Exception {
		RCIDevice d = device("127.0.0.21");
		// Autostart slot 1 is read back from python entry 2 on the simulated device, as the last
		// assertion of this block checks.
		assertTrue(d.setAutoStartScript(1, true, "/WEB/python/b.py", "restart", 5));
		assertEquals("/WEB/python/b.py", d.getPythonAutostartCommand(1, 5));
		assertEquals("on", d.isPythonAutostartEnabled(1, 5));
		assertTrue(d.enableAutostartPythonScript(1, false, 5));
		assertEquals("off", d.isPythonAutostartEnabled(1, 5));
		assertEquals("/WEB/python/b.py", classic.setting("python", 2, "command"));

		// The arguments are joined to the path with spaces. The command lands in python entry 1
		// and is the last entry in classic.ran.
		assertTrue(d.executePythonScript("/WEB/python/a.py", new String[] {"x", "y"}, true, 5));
		assertEquals("/WEB/python/a.py x y", classic.setting("python", 1, "command"));
		assertEquals("/WEB/python/a.py x y", classic.ran.get(classic.ran.size() - 1));

		// Slot 9 has no matching entry on the simulated device, so the call throws with a message
		// naming the unknown group.
		DeviceException e = assertThrows(DeviceException.class, () -> d.setAutoStartScript(9, true, "c", "none", 5));
		assertTrue(e.getMessage().contains("Unknown group python"), e.getMessage());
	}

	@Test
	void rawRequestsAndDescriptors() throws Exception {
		RCIDevice d = device("127.0.0.21");
		// The raw reply to a query_setting for the system group carries the description set up for
		// classic.
		String reply = d.sendRCIRequest("<rci_request version=\"1.1\"><query_setting><system/></query_setting></rci_request>", 5);
		assertTrue(reply.contains("<description>ConnectPort X4 device</description>"), reply);
		assertTrue(d.getDescriptorsList(5).contains("<descriptor element=\"query_state\">"));
		assertTrue(d.getQuerySettingDescriptor(5).contains("<element name=\"boot\""));
		assertTrue(d.getQueryStateDescriptor(5).contains("<element name=\"device_info\""));
		// No server listens at this address, so the descriptor call throws with its prefixed
		// message.
		DeviceException e = assertThrows(DeviceException.class, () -> device("127.0.0.99").getDescriptorsList(2));
		assertTrue(e.getMessage().startsWith("Error getting root descriptor > "), e.getMessage());
	}

	@Test
	void validateConnection() throws Exception {
		// The three failure cases give distinct results: no server throws, while a wrong password
		// and missing credentials each throw a message that quotes the address.
		assertTrue(device("127.0.0.21").validateConnection(5));
		assertThrows(DeviceException.class, () -> device("127.0.0.99").validateConnection(2));
		assertTrue(loginDevice("dbps").validateConnection(5));
		DeviceException e = assertThrows(DeviceException.class, () -> loginDevice("wrong").validateConnection(5));
		assertEquals("'127.0.0.22' login/password incorrect.", e.getMessage());
		e = assertThrows(DeviceException.class, () -> device("127.0.0.22").validateConnection(5));
		assertEquals("'127.0.0.22' needs login/password.", e.getMessage());

		RCIDevice d = loginDevice("dbps");
		assertThrows(DeviceException.class, () -> d.setAutoStartScript(9, true, "c", "none", 5));
		// A client that already validated must still notice a password change on the device side.
		// The finally block restores the password because other tests share the login device.
		login.password = "changed";
		try {
			e = assertThrows(DeviceException.class, () -> d.validateConnection(5));
			assertEquals("'127.0.0.22' login/password incorrect.", e.getMessage());
		} finally {
			login.password = "dbps";
		}
	}

	@Test
	void filesInEachUploadMode() throws Exception {
		// Seeded bytes make the upload repeatable. At 5000 bytes the source is larger than the
		// 100-byte limit set later, so the same file triggers the space error.
		byte[] data = new byte[5000];
		new Random(1).nextBytes(data);
		File source = Files.write(Files.createTempDirectory("up").resolve("script.py"), data).toFile();
		// One pass per device covers the three upload modes. The address serves as the assertion
		// message, so a failure names the device.
		for (RCIDevice d : new RCIDevice[] {device("127.0.0.21"), loginDevice("dbps"), device("127.0.0.23")}) {
			assertTrue(d.uploadFile(source, "/WEB/python/script.py", 10), d.getIp(false));
			HashMap<String, Object> files = d.getFileList("/WEB/python", 5);
			assertEquals(5000, ((RemoteFile) files.get("script.py")).getSize());
			File copy = Files.createTempFile("down", ".py").toFile();
			assertTrue(d.downloadFile("/WEB/python/script.py", copy, 5));
			assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
			assertTrue(d.deleteFile("/WEB/python/script.py", 5));
			assertFalse(d.getFileList("/WEB/python", 5).containsKey("script.py"));
		}
		// A directory created straight in the simulated device's root is listed as a RemoteFolder
		// rather than a RemoteFile.
		Files.createDirectories(classic.root.resolve("WEB/python/lib"));
		assertTrue(device("127.0.0.21").getFileList("/WEB/python", 5).get("lib") instanceof RemoteFolder);

		// Lowered so the 5000-byte source no longer fits while the 10-byte file does. The finally
		// block restores 1 << 20, which is 1048576 bytes.
		classic.maxFileSize = 100;
		try {
			DeviceException e = assertThrows(DeviceException.class, () -> device("127.0.0.21").uploadFile(source, "/WEB/python/script.py", 10));
			assertTrue(e.getMessage().contains("Not enough space"), e.getMessage());
			File small = Files.write(source.toPath().resolveSibling("small.py"), new byte[10]).toFile();
			// The list form reports failure as a returned error string instead of an exception.
			// The list holds the oversized source first.
			String error = new TransferHttpPostFile(device("127.0.0.21"), "/WEB/python/", 10).startTransfer(new ArrayList<>(List.of(source, small)), false, false, 10);
			assertTrue(error.contains("Not enough space"), error);
			// The four-argument form uploads to the python folder, and replacing a file in the web
			// folder leaves the python folder's copy alone.
			assertTrue(new TransferHttpPostFile(device("127.0.0.21"), TransferHttpPostFile.FORM_PATH_PYTHON, TransferHttpPostFile.FILE_PARAM,
					TransferHttpPostFile.REFRESH_PATH_WEB_PYTHON).startTransfer(small, false, 10));
			assertTrue(new TransferHttpPostFile(device("127.0.0.21"), TransferHttpPostFile.REMOTE_PATH_WEB, 10).startTransfer(small, true, 10));
			assertTrue(device("127.0.0.21").getFileList("/WEB/python", 5).containsKey("small.py"));
		} finally {
			classic.maxFileSize = 1 << 20;
		}
		// Deleting a missing file throws rather than returning false.
		assertThrows(DeviceException.class, () -> device("127.0.0.21").deleteFile("/WEB/python/absent.py", 5));
		// A wrong password makes the upload throw as well.
		assertThrows(DeviceException.class, () -> loginDevice("wrong").uploadFile(source, "/WEB/python/script.py", 10));
	}

	@Test
	void firmware() throws Exception {
		// The simulated device records firmware as file name and size, so 3000 zero bytes give
		// name:3000.
		File image = Files.write(Files.createTempFile("image", ".bin"), new byte[3000]).toFile();
		assertTrue(device("127.0.0.21").uploadFirmware(image, 10));
		assertEquals(image.getName() + ":3000", classic.firmware);
		assertTrue(loginDevice("dbps").uploadFirmware(image, 10));
		assertEquals(image.getName() + ":3000", login.firmware);
		assertTrue(device("127.0.0.21").uploadXBeeFirmware(image, 10));
		assertEquals(image.getName() + ":3000", classic.xbeeFirmware);
		// A zero-length image makes the upload throw with a message saying that no image was
		// received.
		File empty = Files.createTempFile("empty", ".bin").toFile();
		DeviceException e = assertThrows(DeviceException.class, () -> loginDevice("dbps").uploadFirmware(empty, 10));
		assertTrue(e.getMessage().contains("No firmware image received"), e.getMessage());
	}

	@Test
	void xbeeNetworkAndChannels() throws Exception {
		RCIDevice d = device("127.0.0.21");
		// The simulated device reports a single XBee node, the coordinator.
		assertEquals(1, d.discoverXBeeDevices(null, null, null, 5).size());
		assertTrue(d.discoverXBeeDevices(null, null, null, 5).get(0).toString().contains("coordinator"));
		// channelDump maps channel names to values whose text includes the reading, here the
		// temperature of sensor0.
		assertTrue(d.channelDump(null, 5).get("sensor0").toString().contains("temperature=21.5"));
	}

	@Test
	void wrongCredentialFailsQueries() {
		// A wrong password surfaces as an exception whose message includes the HTTP status 401.
		DeviceException e = assertThrows(DeviceException.class, () -> loginDevice("wrong").getDeviceState(5));
		assertTrue(e.getMessage().contains("401"), e.getMessage());
	}
}
