// Stand-ins (not the maker's code): starts every device and server stand-in on loopback and prints
// where each listens. Run as root: each device binds its own 127.0.0.x address on the port the
// plug-in uses.
package com.pelviza.standins;

public class StandIns {

	public static void main(String[] args) throws Exception {
		SimulatedDevice rci = new SimulatedDevice("ConnectPort X4", "00:40:9D:11:22:33", "127.0.0.2", "0x00409D112233");
		new DeviceWebServer(rci, "127.0.0.2", 80);
		System.out.println("RCI device (classic upload)    http://127.0.0.2/UE/rci  files in " + rci.root);
		SimulatedDevice login = new SimulatedDevice("ConnectPort X2", "00:40:9D:44:55:66", "127.0.0.3", "0x00409D445566");
		login.uploadMode = 200;
		login.user = "root";
		login.password = "dbps";
		new DeviceWebServer(login, "127.0.0.3", 80);
		System.out.println("RCI device (login form, root/dbps) http://127.0.0.3/UE/rci  files in " + login.root);
		SimulatedDevice transport = new SimulatedDevice("TransPort WR21", "00:04:2D:01:02:03", "127.0.0.4", "0x00042D010203");
		transport.user = "username";
		transport.password = "password";
		new DeviceWebServer(transport, "127.0.0.4", 80);
		new DeviceFtpServer(transport, "127.0.0.4", 21);
		System.out.println("TransPort (username/password)   http://127.0.0.4/UE/rci  ftp://127.0.0.4:21");
		DeviceCloudServer cloud = new DeviceCloudServer("account", "secret");
		cloud.devices.put("00000000-00000000-00409DFF-FF112233", rci);
		cloud.devices.put("00000000-00000000-00042DFF-FF010203", transport);
		System.out.println("Device Cloud (account/secret)   " + cloud.getURL() + "/ws/DeviceCore");
		SimulatedDevice gateway = new SimulatedDevice("ConnectPort LTS", "00:40:9D:AA:BB:CC", "127.0.0.5", "0x00409DAABBCC");
		gateway.user = "admin";
		gateway.password = "admin";
		new GatewaySshServer(gateway, java.nio.file.Files.createTempDirectory("gateway"), "127.0.0.5", 22);
		System.out.println("Linux gateway (admin/admin)     ssh://127.0.0.5:22");
		AddpResponder addp = new AddpResponder();
		addp.devices.add(rci);
		addp.devices.add(transport);
		System.out.println("ADDP responder                  udp://127.0.0.1:" + addp.getPort()
				+ " (-Dcom.pelviza.addp.address=127.0.0.1 -Dcom.pelviza.addp.port=" + addp.getPort() + ")");
		java.nio.file.Path devices = java.nio.file.Files.createTempDirectory("dev");
		new SerialDevice(new SimulatedDevice("ConnectPort X2", "00:40:9D:01:01:01", "10.0.0.2", "0x00409D010101"), devices, "ttyUSB0");
		SerialDevice mci = new SerialDevice(new SimulatedDevice("ConnectPort X4", "00:40:9D:04:04:04", "10.0.0.4", "0x00409D040404"), devices, "ttyUSB1");
		mci.mci = true;
		System.out.println("Serial devices (AT, MCI)        " + devices + "/ttyUSB0, ttyUSB1 (-Dcom.pelviza.serial.deviceFolder=" + devices + ")");
		System.out.println("Stand-ins running; stop with Ctrl-C.");
		Thread.currentThread().join();
	}
}
