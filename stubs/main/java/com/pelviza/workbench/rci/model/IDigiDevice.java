// Replacement for the maker's RCI plug-in class, which cannot be had: a device of a Device Cloud
// account, with the account's server and credentials.
package com.pelviza.workbench.rci.model;

public class IDigiDevice {

	private final String id;
	private String product;
	private String ip;
	private String description;
	private String macAddress;
	private String firmware;
	private String host;
	private String user;
	private String password;
	private boolean connected;

	public IDigiDevice(String deviceId) {
		this.id = deviceId;
	}

	public String getID() { return id; }
	public String getProduct() { return product; }
	public String getIP() { return ip; }
	public String getDescription() { return description; }
	public String getMacAddress() { return macAddress; }
	public String getFirmware() { return firmware; }
	public String getHost() { return host; }
	public String getUser() { return user; }
	public String getPassword() { return password; }
	public boolean isConnected() { return connected; }
	public void setHost(String server) { this.host = server; }
	public void setUser(String login) { this.user = login; }
	public void setPassword(String password) { this.password = password; }
	public void setProduct(String product) { this.product = product; }
	public void setIP(String ip) { this.ip = ip; }
	public void setDescription(String description) { this.description = description; }
	public void setMacAddress(String mac) { this.macAddress = mac; }
	public void setFirmware(String firmware) { this.firmware = firmware; }
	public void setConnected(boolean connected) { this.connected = connected; }
}
