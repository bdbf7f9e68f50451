/*
 * Covers devices found through ADDP. An AddpResponder answers on a loopback port that system
 * properties hand to AddpSyncClient. The responder lists four SimulatedDevice entries: x4 needs
 * the password dbps, noId has an empty device ID, one shares x4's MAC with another ID, and one
 * shares x4's device ID with another MAC. Discovery is expected to return only x4 and noId. find()
 * runs a fresh search each time and wraps the match in an AddpDevice with the given password.
 */
package com.pelviza.device.core.model;

import static org.junit.jupiter.api.Assertions.*;

import com.pelviza.addp.client.AddpSyncClient;
import com.pelviza.addp.devices.Device;
import com.pelviza.device.DevicePlugin;
import com.pelviza.device.Host;
import com.pelviza.device.core.DeviceException;
import com.pelviza.standins.AddpResponder;
import com.pelviza.standins.SimulatedDevice;

import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AddpDeviceTest {

	static AddpResponder responder;
	static SimulatedDevice x4, noId;

	@BeforeAll
	static void start() throws Exception {
		Host.start();
		responder = new AddpResponder();
		// Points ADDP searches at the responder's loopback address and port.
		System.setProperty(AddpSyncClient.ADDRESS_PROPERTY, "127.0.0.1");
		System.setProperty(AddpSyncClient.PORT_PROPERTY, String.valueOf(responder.getPort()));
		x4 = new SimulatedDevice("ConnectPort X4", "00:40:9D:11:22:33", "10.0.0.4", "0x00409D112233");
		x4.password = "dbps";
		// With an empty device ID, getDeviceID is expected to build the ID from the MAC, giving
		// the FF445566 ending checked below.
		noId = new SimulatedDevice("ConnectPort X2", "00:40:9D:44:55:66", "10.0.0.6", "");
		responder.devices.add(x4);
		responder.devices.add(noId);
		responder.devices.add(new SimulatedDevice("ConnectPort X4", "00:40:9D:11:22:33", "10.0.0.7", "0x00409D000001"));
		responder.devices.add(new SimulatedDevice("ConnectPort X8", "00:40:9D:77:77:77", "10.0.0.8", "0x00409D112233"));
	}

	@AfterAll
	static void stop() {
		responder.stop();
	}

	/**
	 * Throws AssertionError rather than returning null when no device in the search has the MAC.
	 */
	static AddpDevice find(String mac, String password) {
		for (Device d : DevicePlugin.getAddpSyncClient().ADDPStartSyncSearch())
			if (d.getMacAddress().toString().equals(mac))
				return new AddpDevice(d, password);
		throw new AssertionError(mac + " not found");
	}

	@Test
	void discoveryDropsDuplicates() {
		ArrayList<AddpDevice> devices = DevicePlugin.getAddpFinder().discoverAddpDevices(true);
		assertEquals(2, devices.size());
		assertEquals("00:40:9D:11:22:33", devices.get(0).getMacAddress(false));
		assertEquals("00:40:9D:44:55:66", devices.get(1).getMacAddress(false));
		// With false, the very same list object is expected back.
		assertSame(devices, DevicePlugin.getAddpFinder().discoverAddpDevices(false));
	}

	@Test
	void gettersReadTheDeviceAgain() throws Exception {
		AddpDevice d = find("00:40:9D:44:55:66", "");
		// The settings change only on the device side. Getters called with false keep the
		// discovered value, and with true they read the device again.
		noId.answer("<rci_request version=\"1.1\"><set_setting><boot><ip>10.0.0.66</ip><gateway>10.0.0.254</gateway><subnet>255.255.0.0</subnet>"
				+ "<dhcp>true</dhcp></boot><system><description>renamed</description></system></set_setting></rci_request>");
		assertEquals("10.0.0.6", d.getIp(false));
		assertEquals("10.0.0.66", d.getIp(true));
		assertEquals("10.0.0.254", d.getGateway(true));
		assertEquals("255.255.0.0", d.getSubnetMask(true));
		assertTrue(d.usesDHCP(true));
		assertEquals("2.8.1.4", d.getFirmwareVersion(true));
		assertEquals("00:40:9D:44:55:66", d.getMacAddress(true));
		assertEquals("renamed", d.getDeviceDescription(true));
		assertEquals("ConnectPort X2", d.getDeviceType(true, 4));
		assertEquals("00000000-00000000-00409DFF-FF445566", d.getDeviceID(true));
		assertEquals("00000000-00000000-00409DFF-FF112233", find("00:40:9D:11:22:33", "").getDeviceID(true));
	}

	@Test
	void configurationWithThePassword() throws Exception {
		AddpDevice d = find("00:40:9D:11:22:33", "dbps");
		// The mask is checked on the model to show that the exact value reached the device.
		assertTrue(d.setNetworkConfiguration(false, "10.0.0.40", "255.255.255.128", "10.0.0.3", 2));
		assertEquals("10.0.0.40", x4.setting("boot", 0, "ip"));
		assertEquals("255.255.255.128", x4.setting("boot", 0, "subnet"));
		assertTrue(d.setNetworkConfiguration(true, null, null, null, 2));
		assertEquals("true", x4.setting("boot", 0, "dhcp"));
		assertTrue(d.setiDigiConfiguration(true, "cloud.example", "lan", 0, 0, 2));
		assertEquals("cloud.example", x4.setting("mgmtconnection", 1, "serverAddress"));
		int reboots = x4.reboots;
		assertTrue(d.reboot(2));
		assertEquals(reboots + 1, x4.reboots);

		// Without the password the reboot fails with an authentication message, and the model's
		// reboot count stays unchanged.
		DeviceException e = assertThrows(DeviceException.class, () -> find("00:40:9D:11:22:33", "").reboot(2));
		assertTrue(e.getMessage().contains("Authentication Failure"), e.getMessage());
		assertEquals(reboots + 1, x4.reboots);
		// An address with only three parts is expected to end in a DeviceException.
		assertThrows(DeviceException.class, () -> d.setNetworkConfiguration(false, "10.0.0", "255.0.0.0", "10.0.0.1", 2));
	}

	@Test
	void noReplyIsAnError() {
		AddpDevice d = find("00:40:9D:77:77:77", "");
		// Index 3 is the X8 entry added last in start(), so removing it leaves its MAC unanswered.
		// The finally block puts it back for the other tests.
		SimulatedDevice gone = responder.devices.remove(3);
		try {
			DeviceException e = assertThrows(DeviceException.class, () -> d.reboot(1));
			assertTrue(e.getMessage().contains("No ADDP reply"), e.getMessage());
		} finally {
			responder.devices.add(gone);
		}
	}
}
