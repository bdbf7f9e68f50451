/*
 * Drives AT-command devices on serial ports through the plug-in. It covers CWCFinder discovery,
 * the ATDevice operations, ATPort sharing, subscriptions and listeners, and a port that
 * disappears. start() points the device folder property at a temporary folder and plugs
 * SerialDevice instances into it as ttyUSB0, ttyS0 and ttyUSB1. Each one wraps a SimulatedDevice
 * model whose state the tests read back. ttyS0 is given an answerBaud of 38400 and ttyUSB1 an
 * answerBaud of 1. The empty file ttyUSB6 has no SerialDevice behind it.
 */
package com.pelviza.device.core.model;

import static org.junit.jupiter.api.Assertions.*;

import com.pelviza.device.DeviceImages;
import com.pelviza.device.DevicePlugin;
import com.pelviza.device.Host;
import com.pelviza.device.core.CWCFinder;
import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.model.ports.ATPort;
import com.pelviza.device.core.model.ports.CWCPortManager;
import com.pelviza.device.core.model.ports.ICWCPortListener;
import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.standins.SerialDevice;
import com.pelviza.standins.SimulatedDevice;
import com.pelviza.workbench.x3.core.X3DataRouter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ATDeviceTest {

	static Path folder;
	/**
	 * Kept so stop() can end them. usb.device is the model that deviceOperations and
	 * portsAndStreams read back.
	 */
	static SerialDevice usb, uart, silent;

	@BeforeAll
	static void start() throws Exception {
		Host.start();
		folder = Files.createTempDirectory("dev");
		// Set before any port is opened and not restored in stop().
		System.setProperty(COMPortUtils.DEVICE_FOLDER_PROPERTY, folder.toString());
		usb = new SerialDevice(new SimulatedDevice("ConnectPort X2", "00:40:9D:01:01:01", "10.0.0.2", "0x00409D010101"), folder, "ttyUSB0");
		uart = new SerialDevice(new SimulatedDevice("ConnectPort X3", "00:40:9D:03:03:03", "10.0.0.3", "0x00409D030303"), folder, "ttyS0");
		uart.answerBaud = 38400;
		silent = new SerialDevice(new SimulatedDevice("ConnectPort X5", "00:40:9D:05:05:05", "10.0.0.5", "0x00409D050505"), folder, "ttyUSB1");
		// With answerBaud 1, scanning this port is expected to fail with a timeout on the AT
		// command.
		silent.answerBaud = 1;
		// A port file with nothing answering on it, used where a connection must fail.
		Files.createFile(folder.resolve("ttyUSB6"));
	}

	@AfterAll
	static void stop() throws Exception {
		usb.stop();
		uart.stop();
		silent.stop();
	}

	/**
	 * Looks up the entry the plug-in's CWCFinder holds for ttyUSB0. The cast assumes that entry is
	 * an ATDevice.
	 */
	static ATDevice usbDevice() {
		return (ATDevice) DevicePlugin.getCWCFinder().getCWCDevice("ttyUSB0");
	}

	@Test
	void discovery() throws Exception {
		// Three ports are selected. The silent ttyUSB1 is expected to be skipped, leaving two
		// devices in the order ttyUSB0, ttyS0.
		CWCFinder.setSelectedCOMPortsListToScan(new ArrayList<>(List.of("ttyUSB0 <USB>", "ttyUSB1 <USB>", "ttyS0 <UART>")));
		ArrayList<ATDevice> devices = DevicePlugin.getCWCFinder().discoverATDevices(true);
		assertEquals(2, devices.size());
		// With false, a list equal to the earlier result is expected back.
		assertEquals(List.copyOf(devices), DevicePlugin.getCWCFinder().discoverATDevices(false));
		assertEquals("ConnectPort X2", devices.get(0).getDeviceType(false, 1));
		assertEquals("2.8.1.4", devices.get(0).getFirmwareVersion(false));
		assertEquals("ttyS0", devices.get(1).getComPort());
		// Discovery is expected to save the baud at which ttyS0 answered as that port's connection
		// parameters.
		assertEquals("38400,8,1,0", CWCFinder.getConnectionParams("ttyS0").toString());
		// The UART device's ID has the 00010000 leading group, the same form formatID gives with
		// its flag set to true.
		assertEquals("00010000-00000000-00409DFF-FF030303", devices.get(1).getDeviceID(false));
		// scanCWCPort returns -1 for the silent port and leaves the reason in getErrorMessage. It
		// returns 0 for the answering ttyUSB0.
		assertEquals(-1, CWCFinder.scanCWCPort("ttyUSB1"));
		assertEquals("Timeout while executing command AT", CWCFinder.getErrorMessage());
		assertEquals(0, CWCFinder.scanCWCPort("ttyUSB0"));
		assertNotNull(usbDevice());
	}

	@Test
	void deviceOperations() throws Exception {
		ATDevice d = usbDevice();
		SimulatedDevice model = usb.device;
		// Every call passes a timeout of 5. Where possible, results are checked against the
		// SimulatedDevice model rather than the device's own getters.
		assertTrue(d.validateConnection(5));
		assertEquals("ConnectPort X2_ttyUSB0", d.getDeviceDescription(true));
		assertEquals("2.8.1.4", d.getFirmwareVersion(true));
		assertEquals("00:40:9D:01:01:01", d.getMacAddress(true));
		assertTrue(d.getDeviceStateString(5).contains("ConnectPort X2"));
		assertTrue(d.getDeviceSettings(5).containsKey("boot"));
		// A static address is expected to be visible through getIp(true), which reads the device
		// again.
		assertTrue(d.setNetworkConfiguration(false, "10.0.0.22", "255.0.0.0", "10.0.0.1", 5));
		assertEquals("10.0.0.22", d.getIp(true));
		assertTrue(d.setiDigiConfiguration(true, "cloud.example", "lan", 30, 1, 5));
		assertEquals("cloud.example", d.getiDigiConfiguration(5).get("mgmtconnection").getCommand("serverAddress").getValue());
		assertTrue(d.restoreFactoryDefaults(5));
		assertEquals("10.0.0.2", model.setting("boot", 0, "ip"));
		// Running with the autostart flag is expected to register the script and its argument as
		// autostart entry 0, which is then switched off again.
		assertTrue(d.executePythonScript("/WEB/python/auto.py", new String[] {"1"}, true, 5));
		assertEquals("on", d.isPythonAutostartEnabled(0, 5));
		assertEquals("/WEB/python/auto.py 1", d.getPythonAutostartCommand(0, 5));
		assertTrue(d.enableAutostartPythonScript(0, false, 5));
		int reboots = model.reboots;
		// The reboot is checked through the model's counter, read just before the call.
		assertTrue(d.reboot(5));
		assertEquals(reboots + 1, model.reboots);

		// A file round trip: upload, list, download into another temporary file with identical
		// content, run it so it becomes the model's last script, then delete it.
		File source = Files.write(Files.createTempFile("hello", ".py"), "print('hi')\n".getBytes()).toFile();
		assertTrue(d.uploadFile(source, "/WEB/python/hello.py", 5));
		assertTrue(d.getFileList("/WEB/python", 5).containsKey("hello.py"));
		File copy = Files.createTempFile("copy", ".py").toFile();
		assertTrue(d.downloadFile("/WEB/python/hello.py", copy, 5));
		assertEquals("print('hi')\n", Files.readString(copy.toPath()));
		assertTrue(d.executePythonScript("/WEB/python/hello.py", new String[0], false, 5));
		assertEquals("/WEB/python/hello.py", model.ran.get(model.ran.size() - 1));
		assertTrue(d.deleteFile("/WEB/python/hello.py", 5));
		assertTrue(d.uploadFirmware(source, 5));
		// The model's xbeeFirmware field is expected to hold the file name with the suffix :12.
		assertTrue(d.uploadXBeeFirmware(source, 5));
		assertEquals(source.getName() + ":12", model.xbeeFirmware);
		assertEquals(1, d.discoverXBeeDevices(null, null, null, 5).size());
		assertTrue(d.channelDump(null, 5).containsKey("sensor0"));
		assertTrue(d.sendRCIRequest("<rci_request version=\"1.1\"><query_state/></rci_request>", 5).contains("00:40:9D:01:01:01"));
		assertEquals("115200,8,1,0", d.getSerialConfiguration());
		// The icon follows the port name: ttyUSB gets the USB image and ttyS the serial image. Two
		// ATDevices on the same port are equal.
		assertEquals(DeviceImages.getImageURL(DeviceImages.IMG_OBJ_USB_PORT), d.getImageURL());
		assertEquals(DeviceImages.getImageURL(DeviceImages.IMG_OBJ_SERIAL_PORT), new ATDevice("ttyS0", null).getImageURL());
		assertEquals(new ATDevice("ttyS0", null), new ATDevice("ttyS0", null));

		// A failure reported by the device becomes a DeviceException carrying the device's
		// message. A port file with nothing behind it also throws.
		DeviceException e = assertThrows(DeviceException.class, () -> d.deleteFile("/WEB/python/absent.py", 5));
		assertTrue(e.getMessage().contains("No such file"), e.getMessage());
		assertThrows(DeviceException.class, () -> new ATDevice("ttyUSB6", null).validateConnection(2));
	}

	@Test
	void portsAndStreams() throws Exception {
		SerialConnectionParams usbParams = new SerialConnectionParams(115200, 8, 1, 0);
		// CWCPortManager keeps one ATPort per port name. Asking again, even with other parameters,
		// returns the same object with the new parameters applied.
		ATPort port = CWCPortManager.getATPort("ttyUSB0", usbParams);
		assertSame(port, CWCPortManager.getATPort("ttyUSB0", usbParams));
		assertSame(port, CWCPortManager.getATPort("ttyUSB0", new SerialConnectionParams(9600, 8, 1, 0)));
		assertEquals("9600,8,1,0", port.getSerialConfigurationString());
		// A port built with null parameters takes the ones saved through CWCFinder for its name.
		CWCFinder.setConnectionParams("ttyS8", new SerialConnectionParams(57600, 8, 1, 0));
		assertEquals("57600,8,1,0", new ATPort("ttyS8", null).getSerialConfigurationString());
		// After removal, the manager builds a fresh ATPort for the name.
		CWCPortManager.removeCWCPort(port);
		port = CWCPortManager.getATPort("ttyUSB0", usbParams);
		assertNotNull(port.getDeviceInformation(5));
		assertEquals("ConnectPort X2", port.getDeviceInformation(5).getDeviceType());

		LinkedBlockingQueue<String> python = new LinkedBlockingQueue<>(), cmd = new LinkedBlockingQueue<>(), all = new LinkedBlockingQueue<>();
		// Each listener receives one data type, and ALL_DATA_TYPE receives every kind. Python and
		// CMD subscriptions are switched on while USB stays off.
		port.addPortListener(listener(X3DataRouter.PYTHON_DATA, python));
		port.addPortListener(listener(X3DataRouter.CMD_DATA, cmd));
		port.addPortListener(listener(ICWCPortListener.ALL_DATA_TYPE, all));
		port.subscribePython();
		port.subscribeCMD();
		assertTrue(port.isPythonSubscribed() && port.isCMDSubscribed() && !port.isUSBSubscribed());
		// The script is written straight into the model's files and run through a separate
		// ATDevice on the same port. Its output is expected on both the Python and the CMD queues.
		Files.writeString(usb.device.file("/WEB/python/count.py"), "for i in range(3): print('line', i)\n");
		assertTrue(new ATDevice("ttyUSB0", null).executePythonScript("/WEB/python/count.py", new String[0], false, 5));
		assertEquals("line 0", python.poll(10, TimeUnit.SECONDS));
		assertEquals("line 1", python.poll(5, TimeUnit.SECONDS));
		for (String line : new String[] {"line 0", "line 1", "line 2"})
			assertEquals(line, cmd.poll(5, TimeUnit.SECONDS));
		// While listeners are still registered, the port is expected to stay connected after
		// disconnectIfPossible.
		port.disconnectIfPossible();
		assertTrue(port.isConnected());

		// With the USB filter on, +USB: data is expected to reach the all-type listener but not
		// the CMD listener. +CMD: data reaches the CMD listener with its prefix removed.
		port.setUSBFilterInCMD(true);
		port.subscribeUSB();
		usb.send("+USB:usb data");
		usb.send("+CMD:console");
		assertEquals("console", cmd.poll(5, TimeUnit.SECONDS));
		assertTrue(all.contains("usb data"));
		// Once every subscription is off, disconnecting is expected to close the router connection
		// as well.
		port.unsubscribePython();
		port.unsubscribeCMD();
		port.unsubscribeUSB();
		port.disconnectIfPossible();
		assertFalse(port.isRouterConnected(false));
	}

	@Test
	void portGoesAway() throws Exception {
		SimulatedDevice model = new SimulatedDevice("ConnectPort X9", "00:40:9D:09:09:09", "10.0.0.9", "0x00409D090909");
		SerialDevice plugged = new SerialDevice(model, folder, "ttyUSB9");
		ATPort port = CWCPortManager.getATPort("ttyUSB9", new SerialConnectionParams(115200, 8, 1, 0));
		LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
		// This listener removes itself inside its own disconnect callback. The second listener
		// must still receive the event while the first is being removed.
		port.addPortListener(new ICWCPortListener() {
			public void disconnectEvent() { port.removePortListener(this); }
			public void dataReceived(Object data) { }
			public void dataSent(Object data) { }
			public int getSubscribedType() { return ALL_DATA_TYPE; }
			public String getName() { return "once"; }
		});
		port.addPortListener(listener(ICWCPortListener.ALL_DATA_TYPE, events));
		assertTrue(port.connect());
		port.subscribeCMD();
		assertTrue(port.isConnected());
		// Stopping the SerialDevice takes the port away. Within 10 seconds the listener is
		// expected to receive the disconnect, and the port to report itself disconnected.
		plugged.stop();
		assertEquals("disconnected", events.poll(10, TimeUnit.SECONDS));
		assertFalse(port.isConnected());
	}

	/**
	 * Builds a listener that adds each received item as its string value, and the word
	 * disconnected on a disconnect event, to the given queue. MCIDeviceTest reuses it.
	 */
	static ICWCPortListener listener(int type, LinkedBlockingQueue<String> received) {
		return new ICWCPortListener() {
			public void disconnectEvent() { received.add("disconnected"); }
			public void dataReceived(Object data) { received.add(String.valueOf(data)); }
			public void dataSent(Object data) { }
			public int getSubscribedType() { return type; }
			public String getName() { return "listener" + type; }
		};
	}
}
