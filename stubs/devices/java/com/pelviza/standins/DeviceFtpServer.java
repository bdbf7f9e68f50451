// Stand-in for a TransPort's FTP server (not the maker's code): Apache FtpServer on the device's own
// 127.0.0.x address, port 21, with the device's user and password and its file system as home.
package com.pelviza.standins;

import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class DeviceFtpServer {

	private final FtpServer server;

	public DeviceFtpServer(SimulatedDevice device, String address, int port) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(address);
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(device.user);
		user.setPassword(device.password);
		user.setHomeDirectory(device.root.toString());
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	public void stop() {
		server.stop();
	}
}
