package com.pelviza.device.core.model.ports;

/**
 * Receives data and disconnect events from a CWCPort. getSubscribedType selects which data is
 * delivered, with ALL_DATA_TYPE meaning every type.
 */
public interface ICWCPortListener {
	
	/**
	 * Event parameter indicating that the listener is subscribed to all data.
	 */
	int ALL_DATA_TYPE = -1;
	
	/**
	 * Called when the CWC Port is disconnected.
	 */
	void disconnectEvent();
	
	/**
	 * Called when data is received by the {@link CWCPort}
	 *
	 * @param data the event data
	 */
	void dataReceived(Object data);
	
	/**
	 * Called when data has been sent to the device.
	 * 
	 * @param data data sent.
	 */
	void dataSent(Object data);
	
	/**
	 * Gets the subscribed type of events we are listening to.
	 * @return the subscribed type
	 */
	int getSubscribedType();
	
	/**
	 * Ge the name of the port.
	 * @return the port name
	 */
	String getName();
}
