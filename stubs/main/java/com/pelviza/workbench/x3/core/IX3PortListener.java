// Replacement for the maker's workbench interface, which cannot be had: receives the data streams of an X3 router.
package com.pelviza.workbench.x3.core;

public interface IX3PortListener {

	void dataReceived(String data, int type);

	void disconnectEvent();
}
