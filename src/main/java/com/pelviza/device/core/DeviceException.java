package com.pelviza.device.core;

/**
 * Exception thrown when an operation on a device fails. The message
 * carries the reason given by the device or the transport.
 */
public class DeviceException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a device exception with the given message.
	 * 
	 * @param message The reason of the failure.
	 */
	public DeviceException(String message) {
		super(message);
	}
}
