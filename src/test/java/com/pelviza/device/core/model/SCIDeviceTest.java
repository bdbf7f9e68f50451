/*
 * Exercises SCIDevice and IDigiFinder against a DeviceCloudServer that holds three simulated
 * devices under fixed IDs: an X4, a WR21 without a python group, and a device marked disconnected.
 * One more ID goes into the server's elsewhere list, which the registration test uses. Setup
 * starts Host and the server once, and every call goes through the server URL with the account
 * credentials, so the tests share the simulated devices. Discovery is checked both through the
 * finder cached by DevicePlugin and through a finder built directly.
 */
package com.pelviza.device.core.model;

import static org.junit.jupiter.api.Assertions.*;

import com.pelviza.device.DevicePlugin;
import com.pelviza.device.Host;
import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.IDigiFinder;
import com.pelviza.standins.DeviceCloudServer;
import com.pelviza.standins.SimulatedDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SCIDeviceTest {

	/**
	 * ID under which x4 is registered with the cloud server.
	 */
	static final String X4 = "00000000-00000000-00409DFF-FF112233";
	static final String WR21 = "00000000-00000000-00042DFF-FF010203";
	/**
	 * Registered but listed in cloud.disconnected, so calls through it return false or throw "not
	 * connected".
	 */
	static final String OFF = "00000000-00000000-00409DFF-FF999999";
	static DeviceCloudServer cloud;
	static SimulatedDevice x4, wr21;

	@BeforeAll
	static void start() throws Exception {
		Host.start();
		cloud = new DeviceCloudServer("account", "secret");
		x4 = new SimulatedDevice("ConnectPort X4", "00:40:9D:11:22:33", "10.0.0.4", "0x00409D112233");
		wr21 = new SimulatedDevice("TransPort WR21", "00:04:2D:01:02:03", "10.0.0.21", "0x00042D010203");
		// Without a python group, autostart calls on this device are expected to land in its
		// autostart group instead, as autostartFallsBackToTheTransPortForm checks.
		wr21.withoutGroup("python");
		cloud.devices.put(X4, x4);
		cloud.devices.put(WR21, wr21);
		cloud.devices.put(OFF, new SimulatedDevice("ConnectPort X2", "00:40:9D:99:99:99", "10.0.0.9", "0x00409D999999"));
		cloud.disconnected.add(OFF);
		cloud.elsewhere.add("00000000-00000000-00409DFF-FF000001");
	}

	@AfterAll
	static void stop() {
		cloud.stop();
	}

	/**
	 * Client for the given ID with a null second argument and the shared server's URL and account.
	 */
	static SCIDevice device(String id) {
		return new SCIDevice(id, null, cloud.getURL(), "account", "secret");
	}

	@Test
	void discoveryThroughTheFinder() {
		IDigiFinder finder = DevicePlugin.getiDigiFinder(cloud.getURL(), "account", "secret", 5);
		// The same URL and credentials return the same finder even with a different last argument,
		// while a changed password yields a new finder.
		assertSame(finder, DevicePlugin.getiDigiFinder(cloud.getURL(), "account", "secret", 9));
		ArrayList<SCIDevice> devices = finder.discoveriDigiDevices(true);
		// Three devices, including the disconnected one. The test expects X4 first and the
		// disconnected device third.
		assertEquals(3, devices.size());
		SCIDevice first = devices.get(0);
		assertEquals(X4, first.getDeviceID(false));
		assertEquals("10.0.0.4", first.getIp(false));
		assertEquals("00:40:9D:11:22:33", first.getMacAddress(false));
		assertEquals("2.8.1.4", first.getFirmwareVersion(false));
		assertEquals("ConnectPort X4 device", first.getDeviceDescription(false));
		assertTrue(first.isConnected());
		assertFalse(devices.get(2).isConnected());

		IDigiFinder other = DevicePlugin.getiDigiFinder(cloud.getURL(), "account", "wrong", 5);
		assertNotSame(finder, other);
		// With a wrong password, discovery returns null and leaves the 401 in getErrorMessage
		// instead of throwing.
		assertNull(other.discoveriDigiDevices(true));
		assertTrue(other.getErrorMessage().contains("401"), other.getErrorMessage());
	}

	@Test
	void registration() throws Exception {
		IDigiFinder finder = new IDigiFinder(cloud.getURL(), "account", "secret", 5);
		assertTrue(finder.isRegistered(X4, 5));
		String id = "00000000-00000000-00409DFF-FF000002";
		assertFalse(finder.isRegistered(id, 5));
		// sendRegisterRequest and removeRequest return false when they succeed and true on error.
		// Registering a new ID gives false and the ID is then registered, and removing it gives
		// false. Removing it again gives true.
		assertFalse(finder.sendRegisterRequest("<DeviceCore><devConnectwareId>" + id + "</devConnectwareId></DeviceCore>", 5));
		assertTrue(finder.isRegistered(id, 5));
		assertTrue(finder.getDeviceInfo("/?condition=devConnectwareId='" + id + "'", 5).contains(id));
		assertFalse(finder.removeRequest(id, 5));
		assertFalse(finder.isRegistered(id, 5));
		assertTrue(finder.removeRequest(id, 5));
		// The ID held in the server's elsewhere list is refused, and the error message starts with
		// Error 400.
		assertTrue(finder.sendRegisterRequest("<DeviceCore><devConnectwareId>00000000-00000000-00409DFF-FF000001</devConnectwareId></DeviceCore>", 5));
		assertTrue(finder.getErrorMessage().startsWith("Error 400"));
	}

	@Test
	void deviceOperations() throws Exception {
		SCIDevice d = device(X4);
		assertTrue(d.validateConnection(5));
		// A disconnected device returns false, while an ID the server does not hold throws.
		assertFalse(device(OFF).validateConnection(5));
		assertThrows(DeviceException.class, () -> device("00000000-00000000-00000000-00000001").validateConnection(5));
		assertEquals("ConnectPort X4", d.getDeviceType(true, 5));
		assertEquals(X4, d.getDeviceID(true));
		assertTrue(d.getDeviceStateString(5).contains("ConnectPort X4"));
		assertTrue(d.getDeviceSettings(5).containsKey("mgmtglobal"));
		assertTrue(d.setNetworkConfiguration(false, "10.0.0.44", "255.255.0.0", "10.0.0.1", 5));
		assertEquals("10.0.0.44", d.getIp(true));
		assertTrue(d.setiDigiConfiguration(true, "cloud.example", "lan", 30, 1, 5));
		assertEquals("on", x4.setting("mgmtconnection", 1, "connectionEnabled"));
		// Restoring defaults brings the boot IP back to the address x4 was built with, undoing the
		// change made above.
		assertTrue(d.restoreFactoryDefaults(5));
		assertEquals("10.0.0.4", d.getNetworkConfiguration(5).get("boot").getCommand("ip").getValue());
		// Slot 0 here. After the reboot, the autostart command is the last entry in x4.ran.
		assertTrue(d.setAutoStartScript(0, true, "a.py", "none", 5));
		assertEquals("on", d.isPythonAutostartEnabled(0, 5));
		assertEquals("a.py", d.getPythonAutostartCommand(0, 5));
		assertTrue(d.reboot(5));
		assertEquals("a.py", x4.ran.get(x4.ran.size() - 1));
		assertEquals(1, d.discoverXBeeDevices(null, null, null, 5).size());
		assertTrue(d.channelDump(null, 5).containsKey("sensor0"));
		// A raw SCI request names its target device itself, and the reply contains the nested RCI
		// answer.
		assertTrue(d.sendRCIRequest("<sci_request version=\"1.0\"><send_message><targets><device id=\"" + X4
				+ "\"/></targets><rci_request version=\"1.1\"><query_state/></rci_request></send_message></sci_request>", 5).contains("<product>ConnectPort X4</product>"));

		File source = Files.write(Files.createTempFile("up", ".py"), "print(1)\n".getBytes()).toFile();
		// Upload takes the path without a leading slash, while the listing and download below use
		// one.
		assertTrue(d.uploadFile(source, "WEB/python/up.py", 5));
		assertTrue(d.getFileList("/WEB/python", 5).containsKey("up.py"));
		File copy = Files.createTempFile("down", ".py").toFile();
		assertTrue(d.downloadFile("/WEB/python/up.py", copy, 5));
		assertEquals("print(1)\n", Files.readString(copy.toPath()));
		assertTrue(d.deleteFile("/WEB/python/up.py", 5));
		// The firmware record is name:size. Here the size is 9, the byte length of "print(1)" plus
		// its newline.
		assertTrue(d.uploadFirmware(source, 5));
		assertEquals(source.getName() + ":9", x4.firmware);
		assertTrue(d.uploadXBeeFirmware(source, 5));
		assertEquals(source.getName() + ":9", x4.xbeeFirmware);

		// Queries to a disconnected device throw with "not connected".
		DeviceException e = assertThrows(DeviceException.class, () -> device(OFF).getDeviceState(5));
		assertTrue(e.getMessage().contains("not connected"), e.getMessage());
	}

	@Test
	void autostartFallsBackToTheTransPortForm() throws Exception {
		SCIDevice d = device(WR21);
		// Slot 0's command is stored in autostart entry 1 of the WR21.
		assertTrue(d.setAutoStartScript(0, true, "main.py", "none", 5));
		assertEquals("main.py", wr21.setting("autostart", 1, "cmd"));
		assertEquals("main.py", d.getPythonAutostartCommand(0, 5));
		assertEquals("on", d.isPythonAutostartEnabled(0, 5));
		assertTrue(d.enableAutostartPythonScript(0, false, 5));
		assertEquals("off", d.isPythonAutostartEnabled(0, 5));
		// Autostart reads on a disconnected device throw "not connected" as well.
		DeviceException e = assertThrows(DeviceException.class, () -> device(OFF).isPythonAutostartEnabled(0, 5));
		assertTrue(e.getMessage().contains("not connected"), e.getMessage());
	}
}
