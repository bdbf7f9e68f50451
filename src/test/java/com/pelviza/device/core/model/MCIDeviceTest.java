/*
 * Covers devices that speak MCI over serial ports. It checks discovery that tells MCI devices from
 * AT-only ones, the MCIDevice operations, MCIPort listeners and commands, and LocalDebugThread,
 * which relays bytes between a local socket and a device. start() plugs in an MCI device on
 * ttyUSB2, an AT-only device on ttyUSB3 and an MCI device on ttyS1 with an answerBaud of 57600.
 * The mci flag is set on the two MCI ones. ttyUSB4 is selected for scanning but has no file in the
 * device folder.
 */
package com.pelviza.device.core.model;

import static org.junit.jupiter.api.Assertions.*;

import com.pelviza.device.DeviceImages;
import com.pelviza.device.DevicePlugin;
import com.pelviza.device.Host;
import com.pelviza.device.core.CWCFinder;
import com.pelviza.device.core.LocalDebugThread;
import com.pelviza.device.core.model.ports.CWCPortManager;
import com.pelviza.device.core.model.ports.ICWCPortListener;
import com.pelviza.device.core.model.ports.MCIPort;
import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.standins.SerialDevice;
import com.pelviza.standins.SimulatedDevice;
import com.pelviza.workbench.mci.MCIPlugin;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MCIDeviceTest {

	static Path folder;
	static SerialDevice mci, at, uart;

	@BeforeAll
	static void start() throws Exception {
		Host.start();
		folder = Files.createTempDirectory("dev");
		System.setProperty(COMPortUtils.DEVICE_FOLDER_PROPERTY, folder.toString());
		mci = new SerialDevice(new SimulatedDevice("ConnectPort X4 MCI", "00:40:9D:04:04:04", "10.0.0.4", "0x00409D040404"), folder, "ttyUSB2");
		mci.mci = true;
		at = new SerialDevice(new SimulatedDevice("ConnectPort X2", "00:40:9D:02:02:02", "10.0.0.2", "0x00409D020202"), folder, "ttyUSB3");
		uart = new SerialDevice(new SimulatedDevice("ConnectPort X3 MCI", "00:40:9D:06:06:06", "10.0.0.6", "0x00409D060606"), folder, "ttyS1");
		uart.mci = true;
		uart.answerBaud = 57600;
	}

	@AfterAll
	static void stop() throws Exception {
		mci.stop();
		at.stop();
		uart.stop();
	}

	/**
	 * Uses the finder's MCIDevice for ttyUSB2 instead of constructing a new one.
	 */
	static MCIDevice device() {
		return DevicePlugin.getCWCFinder().getMCIDevice("ttyUSB2", false);
	}

	@Test
	void discovery() throws Exception {
		// Of the four selected ports, only the two MCI devices are expected back, ttyUSB2 before
		// ttyS1. The AT-only and missing ports are left out.
		CWCFinder.setSelectedCOMPortsListToScan(new ArrayList<>(List.of("ttyUSB2 <USB>", "ttyUSB3 <USB>", "ttyUSB4 <USB>", "ttyS1 <UART>")));
		ArrayList<MCIDevice> devices = DevicePlugin.getCWCFinder().discoverMCIDevices(true);
		assertEquals(2, devices.size());
		assertEquals("ttyS1", devices.get(1).getComPort());
		// As in AT discovery, the baud at which ttyS1 answered is saved as its connection
		// parameters.
		assertEquals("57600,8,1,0", CWCFinder.getConnectionParams("ttyS1").toString());
		assertEquals("ttyUSB2", devices.get(0).getComPort());
		assertEquals("ConnectPort X4 MCI", devices.get(0).getDeviceType(false, 1));
		assertEquals("2.8.1.4", devices.get(0).getFirmwareVersion(false));
		SerialConnectionParams usb = new SerialConnectionParams(115200, 8, 1, 0);
		// scanMCIPort returns 1 for the MCI device and 0 for the AT-only one. The port that failed
		// is dropped from the manager, so asking again builds a new MCIPort.
		assertEquals(1, CWCFinder.scanMCIPort(CWCPortManager.getMCIPort("ttyUSB2", usb)));
		MCIPort atPort = CWCPortManager.getMCIPort("ttyUSB3", usb);
		assertEquals(0, CWCFinder.scanMCIPort(atPort));
		assertNotSame(atPort, CWCPortManager.getMCIPort("ttyUSB3", usb));
	}

	@Test
	void deviceOperations() throws Exception {
		MCIDevice d = device();
		SimulatedDevice model = mci.device;
		assertTrue(d.validateConnection(5));
		assertEquals("ConnectPort X4 MCI", d.getDeviceType(true, 5));
		assertEquals("ConnectPort X4 MCI_ttyUSB2", d.getDeviceDescription(true));
		assertEquals("2.8.1.4", d.getFirmwareVersion(true));
		// The ID has the 00010000 leading group, the same form formatID gives with its flag set to
		// true.
		assertEquals("00010000-00000000-00409DFF-FF040404", d.getDeviceID(true));
		assertTrue(d.getDeviceSettingsString(5).contains("mgmtglobal"));
		assertTrue(d.setNetworkConfiguration(false, "10.0.0.44", "255.0.0.0", "10.0.0.1", 5));
		assertEquals("10.0.0.44", d.getIp(true));
		assertTrue(d.setiDigiConfiguration(true, "cloud.example", "lan", 30, 1, 5));
		assertEquals("cloud.example", d.getiDigiConfiguration(5).get("mgmtconnection").getCommand("serverAddress").getValue());
		assertTrue(d.restoreFactoryDefaults(5));
		assertEquals("10.0.0.4", model.setting("boot", 0, "ip"));
		assertTrue(d.executePythonScript("/WEB/python/m.py", new String[] {"a"}, true, 5));
		assertEquals("on", d.isPythonAutostartEnabled(0, 5));
		assertEquals("/WEB/python/m.py a", d.getPythonAutostartCommand(0, 5));
		assertTrue(d.enableAutostartPythonScript(0, false, 5));
		assertTrue(d.executePythonScript("/WEB/python/m.py", new String[0], false, 5));
		assertEquals("/WEB/python/m.py", model.ran.get(model.ran.size() - 1));
		int reboots = model.reboots;
		assertTrue(d.reboot(5));
		assertEquals(reboots + 1, model.reboots);
		File source = Files.write(Files.createTempFile("m", ".py"), "print(2)\n".getBytes()).toFile();
		assertTrue(d.uploadFile(source, "/WEB/python/m.py", 5));
		assertTrue(d.getFileList("/WEB/python", 5).containsKey("m.py"));
		File copy = Files.createTempFile("copy", ".py").toFile();
		assertTrue(d.downloadFile("/WEB/python/m.py", copy, 5));
		assertEquals("print(2)\n", Files.readString(copy.toPath()));
		assertTrue(d.deleteFile("/WEB/python/m.py", 5));
		assertTrue(d.uploadFirmware(source, 5));
		// On this path the model's firmware field is checked. It is expected to hold the file name
		// with the suffix :9.
		assertTrue(d.uploadXBeeFirmware(source, 5));
		assertEquals(source.getName() + ":9", model.firmware);
		assertEquals(1, d.discoverXBeeDevices(null, null, null, 5).size());
		assertTrue(d.channelDump(null, 5).containsKey("sensor0"));
		assertTrue(d.sendRCIRequest("<rci_request version=\"1.1\"><query_state/></rci_request>", 5).contains("00:40:9D:04:04:04"));
		assertEquals("115200,8,1,0", d.getSerialConfiguration());
		assertEquals(DeviceImages.getImageURL(DeviceImages.IMG_OBJ_USB_PORT), d.getImageURL());
		assertEquals(new MCIDevice("ttyUSB2", null), new MCIDevice("ttyUSB2", null));

		// Closing the port's MCI session directly must not leave the device unusable:
		// validateConnection is expected to succeed again afterwards.
		MCIPort port = CWCPortManager.getMCIPort("ttyUSB2", null);
		port.getMCISession().closeSessionAndStop();
		assertTrue(d.validateConnection(5));
	}

	@Test
	void portListenersAndCommands() throws Exception {
		MCIPort port = CWCPortManager.getMCIPort("ttyUSB2", new SerialConnectionParams(115200, 8, 1, 0));
		LinkedBlockingQueue<String> at = new LinkedBlockingQueue<>();
		// A listener of type 1 is expected to receive OK as the reply to the AT command.
		ICWCPortListener listener = ATDeviceTest.listener(1, at);
		port.addPortListener(listener);
		assertTrue(port.connect());
		port.sendATCommand("AT");
		assertEquals("OK", at.poll(5, TimeUnit.SECONDS));
		// STDIN delivery is asynchronous, so the loop polls the SerialDevice's stdin list for up
		// to about 2.5 seconds (50 tries of 50 ms).
		port.sendSTDINMessage("hello");
		for (int i = 0; i < 50 && mci.stdin.isEmpty(); i++)
			Thread.sleep(50);
		assertEquals(List.of("hello"), mci.stdin);
		assertEquals("1.2", port.getMCIVersion(5));
		assertEquals("ConnectPort X4 MCI", port.getDeviceInformation(5).getDeviceType());
		// A registered listener keeps the port connected. Once it is removed, disconnectIfPossible
		// closes the port.
		port.disconnectIfPossible();
		assertTrue(port.isConnected());
		port.removePortListener(listener);
		port.disconnectIfPossible();
		assertFalse(port.isConnected());
	}

	@Test
	void localDebugging() throws Exception {
		// With no device on ttyUSB4, startThread fails with a connect message. With a device but
		// nothing listening on local port 5678, it fails to open the local socket.
		LocalDebugThread none = new LocalDebugThread("ttyUSB4");
		assertFalse(none.startThread());
		assertTrue(none.getErrorMessage().startsWith("Could not connect MCI device at port ttyUSB4"), none.getErrorMessage());
		LocalDebugThread noDebugger = new LocalDebugThread("ttyUSB2");
		assertFalse(noDebugger.startThread());
		assertTrue(noDebugger.getErrorMessage().startsWith("Could not start local socket"), noDebugger.getErrorMessage());

		try (ServerSocket debugger = new ServerSocket(5678, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			LocalDebugThread thread = new LocalDebugThread("ttyUSB2");
			assertTrue(thread.startThread(), thread.getErrorMessage());
			try (Socket socket = debugger.accept()) {
				// 600 bytes from a fixed seed, sent from the debugger side, must come back
				// unchanged. The device must see them in frames of at most 256 bytes whose sizes
				// add up to 600.
				byte[] data = new byte[600];
				new Random(4).nextBytes(data);
				socket.getOutputStream().write(data);
				socket.getOutputStream().flush();
				InputStream in = socket.getInputStream();
				socket.setSoTimeout(10000);
				byte[] back = in.readNBytes(600);
				assertArrayEquals(data, back);
				assertTrue(mci.debugFrameSizes.stream().allMatch(size -> size <= 256));
				assertEquals(600, mci.debugFrameSizes.stream().mapToInt(Integer::intValue).sum());
				thread.stopThread();
			}
			// After stopThread, the MCIPlugin device on ttyUSB2 is expected to be disconnected.
			assertFalse(MCIPlugin.getMCIDevice("ttyUSB2", 3).isConnected());
		}
	}
}
