package com.pelviza.device.core.model;

import static org.junit.jupiter.api.Assertions.*;

import com.pelviza.device.Host;
import com.pelviza.device.core.DeviceException;
import com.pelviza.standins.GatewaySshServer;
import com.pelviza.standins.SimulatedDevice;
import com.pelviza.workbench.rci.model.RemoteFile;
import com.pelviza.workbench.rci.model.RemoteFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LinuxGatewayDeviceTest {

	static SimulatedDevice gateway;
	static GatewaySshServer ssh, otherPort;
	static Path home;

	@BeforeAll
	static void start() throws Exception {
		Host.start();
		// This address must match the one used by device() and by the first server.
		gateway = new SimulatedDevice("ConnectPort LTS", "00:40:9D:AA:BB:CC", "127.0.0.41", "0x00409DAABBCC");
		gateway.user = "admin";
		gateway.password = "gw-pass";
		home = Files.createTempDirectory("gateway");
		ssh = new GatewaySshServer(gateway, home, "127.0.0.41", 22);
		// Same model and home folder on another address and port, reached only through the
		// seven-argument constructor in processesAndConnection.
		otherPort = new GatewaySshServer(gateway, home, "127.0.0.42", 2222);
	}

	@AfterAll
	static void stop() throws Exception {
		ssh.stop();
		otherPort.stop();
	}

	/**
	 * Uses the four-argument constructor, which these tests pair with the server on port 22.
	 */
	static LinuxGatewayDevice device(String password) {
		return new LinuxGatewayDevice("127.0.0.41", "ConnectPort LTS", "admin", password);
	}

	@Test
	void rciOverSsh() throws Exception {
		LinuxGatewayDevice d = device("gw-pass");
		assertEquals("ConnectPort LTS", d.getDeviceType(true, 5));
		assertEquals("2.8.1.4", d.getFirmwareVersion(true));
		assertTrue(d.getDeviceSettingsString(5).contains("<deviceId>0x00409DAABBCC</deviceId>"));
		assertTrue(d.setNetworkConfiguration(true, null, null, null, 5));
		assertEquals("true", d.getNetworkConfiguration(5).get("boot").getCommand("dhcp").getValue());
		assertTrue(d.setiDigiConfiguration(true, "cloud.example", "lan", 30, 1, 5));
		assertEquals("cloud.example", d.getiDigiConfiguration(5).get("mgmtconnection").getCommand("serverAddress").getValue());
		// The autostart script gw.py set as entry 0 is expected to be the one the model runs on
		// the next reboot.
		assertTrue(d.setAutoStartScript(0, true, "gw.py", "none", 5));
		assertEquals("on", d.isPythonAutostartEnabled(0, 5));
		assertTrue(d.reboot(5));
		assertEquals("gw.py", gateway.ran.get(gateway.ran.size() - 1));
		assertEquals(1, d.discoverXBeeDevices(null, null, null, 5).size());
		assertTrue(d.channelDump(null, 5).containsKey("sensor0"));
		assertTrue(d.sendRCIRequest("<rci_request version=\"1.1\"><query_state/></rci_request>", 5).contains("00:40:9D:AA:BB:CC"));
		// A wrong password throws a DeviceException whose message mentions authentication.
		DeviceException e = assertThrows(DeviceException.class, () -> device("wrong").getDeviceState(5));
		assertTrue(e.getMessage().contains("authentication"), e.getMessage());
	}

	@Test
	void files() throws Exception {
		LinuxGatewayDevice d = device("gw-pass");
		String root = home.resolve("files").toString();
		// createFolder returns false when the folder already exists. Listing with a wrong password
		// throws.
		assertTrue(d.createFolder(root, 5));
		assertFalse(d.createFolder(root, 5));
		assertThrows(DeviceException.class, () -> device("wrong").getFileList(root, 5));
		assertTrue(d.createFolder(root + "/sub", 5));
		// 40,000 bytes from a fixed seed give a payload that is compared byte for byte after
		// download.
		byte[] data = new byte[40_000];
		new Random(3).nextBytes(data);
		File source = Files.write(Files.createTempDirectory("up").resolve("data.bin"), data).toFile();
		assertTrue(d.uploadFile(source, root + "/data.bin", 5));
		assertTrue(d.uploadFile(source, root + "/sub/data.bin", 5));
		// Enough entries that the listing spans several reads, the folder "sub" last.
		for (int i = 0; i < 20; i++)
			Files.writeString(Path.of(root, "note" + i + ".txt"), "x");
		// Twenty notes plus data.bin and sub make 22 entries. Files come back as RemoteFile with
		// their size, and folders as RemoteFolder.
		HashMap<String, Object> list = d.getFileList(root, 5);
		assertEquals(22, list.size(), list.keySet().toString());
		assertEquals(40_000, ((RemoteFile) list.get("data.bin")).getSize());
		assertTrue(list.get("sub") instanceof RemoteFolder);
		File copy = Files.createTempFile("down", ".bin").toFile();
		assertTrue(d.downloadFile(root + "/data.bin", copy, 5));
		assertArrayEquals(data, Files.readAllBytes(copy.toPath()));

		Path target = Files.createTempDirectory("target");
		// downloadFolder copies the remote folder and its subfolders under the target, keeping the
		// folder's own name.
		assertTrue(d.downloadFolder(new RemoteFolder("files", home.toString()), target.toFile(), 5));
		assertArrayEquals(data, Files.readAllBytes(target.resolve("files/sub/data.bin")));
		// A folder named .. is refused, and so is a target where a plain file already has the
		// folder's name. Both return false instead of throwing.
		assertFalse(d.downloadFolder(new RemoteFolder("..", root), target.toFile(), 5));
		Path blocked = Files.createTempDirectory("blocked");
		Files.createFile(blocked.resolve("files"));
		assertFalse(d.downloadFolder(new RemoteFolder("files", home.toString()), blocked.toFile(), 5));

		// Deleting returns false for a missing file and for a wrong password. deleteFolder removes
		// the folder together with its contents.
		assertTrue(d.deleteFile(root + "/data.bin", 5));
		assertFalse(d.deleteFile(root + "/data.bin", 5));
		assertFalse(device("wrong").deleteFolder(root, 5));
		assertTrue(d.deleteFolder(root, 5));
		assertFalse(Files.exists(Path.of(root)));
	}

	@Test
	void processesAndConnection() throws Exception {
		// A real local sleep process with a distinctive argument gives checkIfRunning something to
		// find. Its pid comes back as a string.
		Process sleeper = new ProcessBuilder("sleep", "4242").directory(home.toFile()).start();
		try {
			LinuxGatewayDevice d = device("gw-pass");
			assertEquals(String.valueOf(sleeper.pid()), d.checkIfRunning("sleep 4242"));
			// killProcess is expected to succeed once and return false after the process has
			// exited. destroy in finally ends the process if an assertion fails first.
			assertTrue(d.killProcess(String.valueOf(sleeper.pid())));
			sleeper.waitFor();
			assertNull(d.checkIfRunning("sleep 4242"));
			assertFalse(d.killProcess(String.valueOf(sleeper.pid())));
		} finally {
			sleeper.destroy();
		}
		assertTrue(device("gw-pass").validateConnection(5));
		assertFalse(device("wrong").validateConnection(5));
		// The seven-argument constructor supplies port 2222 and the second address, reaching the
		// second server.
		assertTrue(new LinuxGatewayDevice("127.0.0.42", "ConnectPort LTS", "admin", "gw-pass", 2222, 5, 60).validateConnection(5));
	}

	@Test
	void equalGatewaysCompareEqual() {
		// Equality takes the password into account: gateways that differ only in it are not equal.
		assertEquals(device("gw-pass"), device("gw-pass"));
		assertNotEquals(device("gw-pass"), device("other"));
		assertEquals(new LinuxGatewayDevice("127.0.0.41"), new LinuxGatewayDevice("127.0.0.41"));
	}
}
