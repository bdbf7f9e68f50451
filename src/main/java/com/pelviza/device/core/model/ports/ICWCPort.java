package com.pelviza.device.core.model.ports;

import com.pelviza.serial.ports.SerialConnectionParams;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Interface ICWCPort. This interface defines all the needed fields and methods that we want to handle in a
 * generic CWC port.
 */
public interface ICWCPort {
	
	/** Any port type. */
	int NO_TYPE = -1;
	
	/** The Constant AT_PORT lets us identify if we are interacting with an AT port. */
	int AT_PORT = 0;
	
	/** The Constant MCI_PORT lets us identify if we are interacting with an MCI port. */
	int MCI_PORT = 1;
	
	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	int getType();
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	String getName();
	
	/**
	 * Gets the serial configuration string.
	 *
	 * @return the serial configuration string
	 */
	String getSerialConfigurationString();
	
	/**
	 * Gets the serial configuration.
	 *
	 * @return the serial configuration
	 */
	SerialConnectionParams getSerialConfiguration();
	
	/**
	 * Sets the serial configuration.
	 *
	 * @param serialConfig the new serial configuration
	 */
	void setSerialConfiguration(SerialConnectionParams serialConfig);
	
	/**
	 * If we have a USB port.
	 * 
	 * @return <b>true</b> if so, <b>false</b> if not
	 */
	boolean isUSB();
	
	/**
	 * If we have a UART port.
	 * 
	 * @return <b>true</b> if so, <b>false</b> if not
	 */
	boolean isUART();
	
	/**
	 * Connects the port.
	 * 
	 * @return <b>true</b> if connection succeed, <b>false</b> if not
	 */
	boolean connect();
	
	/**
	 * Disconnects the port.
	 */
	void disconnect();
	
	/**
	 * Check the current subscribers of the port before disconnect it.
	 * 
	 * @see #connect()
	 * @see #disconnect()
	 */
	void disconnectIfPossible();
	
	/**
	 * Checks if the port is connected.
	 *
	 * @return <b>true</b> is the port is connected, <b>false</b> if not
	 */
	boolean isConnected();
	
	/**
	 * Gets the output stream.
	 *
	 * @return the output stream
	 */
	OutputStream getOutputStream();
	
	/**
	 * Gets the input stream.
	 *
	 * @return the input stream
	 */
	InputStream getInputStream();
	
	/**
	 * Gets the error message.
	 *
	 * @return the error message
	 */
	String getErrorMessage();
	
}
