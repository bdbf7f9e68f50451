// Replacement for the maker's workbench interface, which cannot be had: listens to one MCI channel.
package com.pelviza.workbench.mci.core;

public interface IChannelListener {

	void disconnectEvent();

	void frameSent(MCIFrame frame);

	void frameReceived(MCIFrame frame);

	/** The channel listened to; -1 for all. */
	int getSubscribedChannel();

	void errorOnProtocol(String error);
}
