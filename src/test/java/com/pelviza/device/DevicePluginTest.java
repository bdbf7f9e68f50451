/*
 * Runs DevicePlugin inside a live OSGi host and checks four things: the bundle lifecycle with its
 * static default instance, device ID formatting, the transfer and upgrade timeout rules for each
 * device kind, and the bundled device icons. The bundle comes once from Host.start in the
 * @BeforeAll hook and is shared by every test method. For that reason lifecycleInTheHost must
 * leave it ACTIVE again. The other checks call static helpers and device constructors with
 * loopback addresses or port names.
 */
package com.pelviza.device;

import static org.junit.jupiter.api.Assertions.*;

import com.pelviza.device.core.model.ATDevice;
import com.pelviza.device.core.model.IDevice;
import com.pelviza.device.core.model.LinuxGatewayDevice;
import com.pelviza.device.core.model.MCIDevice;
import com.pelviza.device.core.model.RCIDevice;
import com.pelviza.device.core.model.SCIDevice;
import com.pelviza.device.core.model.TransPortDevice;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class DevicePluginTest {

	static Bundle bundle;

	@BeforeAll
	static void host() throws Exception {
		// Host.start creates the framework only on its first call in the JVM, so every test class
		// that calls it gets the same bundle.
		bundle = Host.start();
	}

	@Test
	void lifecycleInTheHost() throws Exception {
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertSame(bundle, DevicePlugin.getDefault().getBundle());
		// Stopping the bundle is expected to clear DevicePlugin.getDefault(). Starting it again
		// must restore both a default instance and the ACTIVE state that the other tests rely on.
		bundle.stop();
		assertNull(DevicePlugin.getDefault());
		bundle.start();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertNotNull(DevicePlugin.getDefault());
	}

	@Test
	void formatID() {
		// A 12-digit value is split into its first and last six digits with FFFF between them,
		// then zero-padded into four 8-digit groups. The true flag only changes the leading group
		// to 00010000.
		assertEquals("00000000-00000000-ABCDEFFF-FF123456", DevicePlugin.formatID("ABCDEF123456", false));
		assertEquals("00010000-00000000-ABCDEFFF-FF123456", DevicePlugin.formatID("ABCDEF123456", true));
		// Short input is left-padded with zeros to 32 digits. Input longer than 32 digits keeps
		// the first 32, so the trailing 55 is dropped.
		assertEquals("00000000-00000000-00000000-00000ABC", DevicePlugin.formatID("ABC", false));
		assertEquals("11111111-22222222-33333333-44444444", DevicePlugin.formatID("1111111122222222333333334444444455", false));
		// This input is only left-padded with zeros to 32 characters. No grouping dashes are
		// added, and the true flag adds no 00010000 prefix. Null gives an empty string.
		assertEquals("0".repeat(26) + "1-2345", DevicePlugin.formatID("1-2345", true));
		assertEquals("", DevicePlugin.formatID(null, false));
	}

	@Test
	void transferAndUpgradeTimeouts() throws Exception {
		IDevice rci = new RCIDevice("127.0.0.1");
		// For an RCI device the expected timeout grows with the byte count, from 40 seconds at
		// 1000 bytes to 501 at 1,000,000, and stops at 600.
		assertEquals(40, DevicePlugin.getMaxTransferTimeout(1000, rci));
		assertEquals(501, DevicePlugin.getMaxTransferTimeout(1_000_000, rci));
		assertEquals(600, DevicePlugin.getMaxTransferTimeout(10_000_000, rci));
		// Both a size of 0 on a TransPort device and a null File on a Linux gateway expect the
		// 600-second maximum.
		assertEquals(600, DevicePlugin.getMaxTransferTimeout(0, new TransPortDevice("127.0.0.1", null, "u", "p", 23, 5, 60)));
		assertEquals(600, DevicePlugin.getMaxTransferTimeout((File) null, new LinuxGatewayDevice("127.0.0.1")));
		assertEquals(40, DevicePlugin.getMaxTransferTimeout(3000, new ATDevice("ttyUSB9", null)));
		// SCI timeouts are not held at 600: a 2000 KiB transfer expects 60 plus 2000 seconds.
		assertEquals(60 + 2000, DevicePlugin.getMaxTransferTimeout(2000 * 1024, new SCIDevice("id", "t", "http://s", "u", "p")));
		IDevice mci = new MCIDevice("ttyUSB9", "t");
		// MCI expects 30 plus 20 for 100,000 bytes and still stops at 600 for 10,000,000.
		assertEquals(30 + 20, DevicePlugin.getMaxTransferTimeout(100_000, mci));
		assertEquals(600, DevicePlugin.getMaxTransferTimeout(10_000_000, mci));

		File firmware = Files.write(Files.createTempFile("fw", ".bin"), new byte[1_000_000]).toFile();
		// A 1,000,000-byte image expects 621 on RCI and 30 + 200 + 120 on MCI. A null file on RCI,
		// an absent file on AT and any image on SCI all expect 720.
		assertEquals(621, DevicePlugin.getMaxUpgradeTimeout(firmware, rci));
		assertEquals(720, DevicePlugin.getMaxUpgradeTimeout(null, rci));
		assertEquals(30 + 200 + 120, DevicePlugin.getMaxUpgradeTimeout(firmware, mci));
		assertEquals(720, DevicePlugin.getMaxUpgradeTimeout(new File("absent"), new ATDevice("ttyUSB9", null)));
		assertEquals(720, DevicePlugin.getMaxUpgradeTimeout(firmware, new SCIDevice("id", "t", "http://s", "u", "p")));
	}

	@Test
	void deviceIcons() throws Exception {
		// Each image key must resolve to a URL whose resource opens and is not empty.
		for (String key : new String[] {DeviceImages.IMG_OBJ_DIGI_DEVICE, DeviceImages.IMG_OBJ_IDIGI_DEVICE,
				DeviceImages.IMG_OBJ_SERIAL_PORT, DeviceImages.IMG_OBJ_USB_PORT}) {
			URL url = DeviceImages.getImageURL(key);
			try (InputStream in = url.openStream()) {
				assertTrue(in.readAllBytes().length > 0, key);
			}
		}
		// RCI devices use the Digi icon and SCI devices the iDigi icon, while a Linux gateway has
		// no icon.
		assertEquals(DeviceImages.getImageURL(DeviceImages.IMG_OBJ_DIGI_DEVICE), new RCIDevice("127.0.0.1").getImageURL());
		assertEquals(DeviceImages.getImageURL(DeviceImages.IMG_OBJ_IDIGI_DEVICE), new SCIDevice("id", "t", "http://s", "u", "p").getImageURL());
		assertNull(new LinuxGatewayDevice("127.0.0.1").getImageURL());
	}
}
