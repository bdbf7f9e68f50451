/*
 * Checks how CWCFinder keeps two things in the plug-in's preference node: the serial ports chosen
 * for scanning and the connection settings of each port. A selection entry is a port name followed
 * by a kind tag such as <USB> or <UART>. The USB and UART lists are expected to come back sorted.
 * The boolean argument decides whether the tag is kept. An empty selection is stored as the word
 * none.
 */
package com.pelviza.device.core;

import static org.junit.jupiter.api.Assertions.*;

import com.pelviza.device.Host;
import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.serial.ports.utils.COMPortUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SerialPortPreferencesTest {

	@BeforeAll
	static void host() throws Exception {
		Host.start();
	}

	@Test
	void selectedPortsAreStoredPerKind() throws Exception {
		// The entry plain has no kind tag and is expected in neither list.
		// getSelectedCOMPortsToScan merges the USB and UART names, untagged and sorted.
		CWCFinder.setSelectedCOMPortsListToScan(new ArrayList<>(Arrays.asList("ttyUSB1 <USB>", "ttyS0 <UART>", "ttyUSB0 <USB>", "plain")));
		assertEquals(List.of("ttyUSB0", "ttyUSB1"), CWCFinder.getSelectedUSBPortsListToScan(false));
		assertEquals(List.of("ttyS0 <UART>"), CWCFinder.getSelectedUARTPortsListToScan(true));
		assertArrayEquals(new String[] {"ttyS0", "ttyUSB0", "ttyUSB1"}, CWCFinder.getSelectedCOMPortsToScan());

		// After an empty selection the combined array is null, while the UART array is empty
		// rather than null.
		CWCFinder.setSelectedCOMPortsListToScan(new ArrayList<>());
		assertEquals("none", CWCFinder.getDevicePluginPrefNode().get(CWCFinder.PREF_NAME_SELECTED_USB_PORTS, null));
		assertNull(CWCFinder.getSelectedCOMPortsToScan());
		assertEquals(0, CWCFinder.getSelectedUARTPortsToScan().length);
	}

	@Test
	void allListsTheDeviceFolder() throws Exception {
		// The device folder property points port listing at this temporary folder, so ALL_PORTS
		// resolves against a known set of names.
		Path folder = Files.createTempDirectory("dev");
		for (String name : new String[] {"ttyUSB3", "ttyACM0", "ttyS1", "ttyS0", "ttyUSBx", "null"})
			Files.createFile(folder.resolve(name));
		String previous = System.setProperty(COMPortUtils.DEVICE_FOLDER_PROPERTY, folder.toString());
		try {
			CWCFinder.getDevicePluginPrefNode().put(CWCFinder.PREF_NAME_SELECTED_USB_PORTS, CWCFinder.ALL_PORTS);
			CWCFinder.getDevicePluginPrefNode().put(CWCFinder.PREF_NAME_SELECTED_UART_PORTS, CWCFinder.ALL_PORTS);
			// With ALL_PORTS, ttyACM and ttyUSB names count as USB and ttyS names as UART. ttyUSBx
			// and null are expected to be left out.
			assertEquals(List.of("ttyACM0", "ttyUSB3"), CWCFinder.getSelectedUSBPortsListToScan(false));
			assertEquals(List.of("ttyS0", "ttyS1"), CWCFinder.getSelectedUARTPortsListToScan(false));
		} finally {
			// Restores the previous property and clears the selection, so later tests see neither
			// the folder nor ALL_PORTS.
			if (previous == null)
				System.clearProperty(COMPortUtils.DEVICE_FOLDER_PROPERTY);
			else
				System.setProperty(COMPortUtils.DEVICE_FOLDER_PROPERTY, previous);
			CWCFinder.setSelectedCOMPortsListToScan(null);
		}
	}

	@Test
	void connectionParamsPerPort() {
		// An unknown port gets the default 115200,8,1,0 parameters. Reading them also writes them
		// into the node under uartConf plus the port name, with the fields joined by **.
		assertEquals(new SerialConnectionParams(115200, 8, 1, 0), CWCFinder.getConnectionParams("ttyS7"));
		assertEquals("115200**8**1**0", CWCFinder.getDevicePluginPrefNode().get("uartConfttyS7", null));
		// Parameters saved through setConnectionParams are read back, and toString joins the four
		// fields with commas.
		CWCFinder.setConnectionParams("ttyS7", new SerialConnectionParams(9600, 7, 2, 1));
		assertEquals("9600,7,2,1", CWCFinder.getConnectionParams("ttyS7").toString());
	}
}
