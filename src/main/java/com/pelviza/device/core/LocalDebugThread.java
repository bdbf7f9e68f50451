package com.pelviza.device.core;

import com.pelviza.workbench.mci.MCIPlugin;
import com.pelviza.workbench.mci.core.IChannelListener;
import com.pelviza.workbench.mci.core.MCIDevice;
import com.pelviza.workbench.mci.core.MCIFrame;
import com.pelviza.workbench.mci.core.PyDebugMCIFrame;
import com.pelviza.workbench.mci.utils.ByteArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * 
 * This class pipelines the data between the PyDev debugger (via a local
 * socket) and an MCI connection (via MCI frames).
 */
@SuppressWarnings("nls")
public class LocalDebugThread extends Thread implements IChannelListener{
	
	/**
	 * Registered on the shared MCI device so it is not closed while this thread still uses it.
	 */
	private static final String PROCESS_NAME = "local debug thread"; 
	
	private static final String LOCAL_ADDRESS = "127.0.0.1";
	
	/**
	 * Local port of the PyDev debug server; this class connects to it as a client.
	 */
	private static final int DEBUG_SERVER_PORT = 5678;
	
	private static final int BUFFER_SIZE = 1024;

	private byte[] buffer;
	
	private MCIDevice device;
	
	private Socket socket;
	
	private boolean running = false;
	
	private boolean remoteServerStarted = false;
	
	private String errorMessage = "";
	
	private String comPort;
	
	private int maxFrameSize;
	
	private ArrayList<MCIFrame> framesBuffer = new ArrayList<MCIFrame>();
	
	/**
	 * Creates the local debug thread instance for the given com port.
	 * 
	 * @param portName - the name of the com port.
	 */
	public LocalDebugThread(String portName){
		comPort = portName;
		buffer = new byte[BUFFER_SIZE];
		running = false;
	}
	
	@Override
	public void run() {
		while (running){
			try {
				if (socket.isClosed()) {
					stopThread(); // Socket is closed, so stop this thread
					return;
				}
				
				// Stays 0 on a read timeout, which yields an empty array and sends no frames.
				int readBytes = 0;
				try {
					readBytes = socket.getInputStream().read(buffer);
				} catch (SocketTimeoutException e) {
				}
				
				if (readBytes != -1) {

					byte[] data = ByteArrayUtils.readByteArray(readBytes, buffer, 0);
					
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					
					while (bais.available() > 0) {
						// Splits the data into frames of at most maxFrameSize: 1024 bytes with a
						// limit of 250 give four full frames and one of 24.
						byte[] tmpData = new byte[maxFrameSize];
				
						int bytesRead = bais.read(tmpData, 0, maxFrameSize);
						if (bytesRead < maxFrameSize) {
							// Trims the last, shorter chunk so no zero padding is sent.
							tmpData = ByteArrayUtils.readByteArray(bytesRead, tmpData, 0);
						}
						if (remoteServerStarted) {
							device.getMCISession().writeFrame(PyDebugMCIFrame.newDebugDataFrame(tmpData));
						} else {
							// Until the remote connection is established, buffer the frames;
							// they are sent from frameReceived().
							framesBuffer.add(PyDebugMCIFrame.newDebugDataFrame(tmpData));
						}
					}
				} else {
					// -1 means the debugger closed its end of the socket.
					stopThread(); // Socket has been disconnected, so stop this thread.
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				stopThread();
			}
		}
	}
	
	@Override
	public void disconnectEvent() {
		if (isRunning())
			stopThread();
	}

	@Override
	public void frameSent(MCIFrame sentFrame) {
		// Nothing to do on frame sent event.
	}

	@Override
	public void frameReceived(MCIFrame receivedFrame) {
		try {
			PyDebugMCIFrame debugFrame = new PyDebugMCIFrame(receivedFrame);
			// Only the first connection-established frame flushes the buffer; later ones are
			// ignored.
			if (debugFrame.isConnectionEstablishedFrame() && !remoteServerStarted) {
				remoteServerStarted = true;
				sendFramesBuffer();
			} else if (debugFrame.isDataReceivedFrame()) {
				if (socket != null && !socket.isClosed()) {
					socket.getOutputStream().write(debugFrame.getPayload());
					socket.getOutputStream().flush();
				} 
			} else if (debugFrame.isApplicationDisconnectedFrame()) {
				stopThread();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getSubscribedChannel() {
		return 8;
	}

	@Override
	public void errorOnProtocol(String error) {
		if (isRunning())
			stopThread();
		errorMessage = error;
	}
	
	/**
	 * Starts the local debug thread. MCI connection will be opened, debug
	 * daemon will be started 'on-the-board' and the local socket will be
	 * connected.
	 * 
	 * @return  <code>true</code> if the MCI connection could be established, the debug
	 *          daemon could be started and the local socket could be created,
	 *          <code>false</code> otherwise. In any case, you can check the
	 *          error message with {@link #getErrorMessage()} method.
	 */
	public synchronized boolean startThread() {
		// Thread.start can run only once per instance, so a stopped instance cannot be started
		// again.
		if (isRunning())
			return true;
		if (getState() != State.NEW)
			return false;
		
		if (!connectMCIDevice()) {
			return false;
		}
		
		// Each failure undoes the steps already done, in reverse order.
		if (!startSocket()) {
			disconnectMCIDevice();
			return false;
		}
		
		if (!startRemoteDebugThread()) {
			stopSocket();
			disconnectMCIDevice();
			return false;
		}
		
		// Set before start() so the run loop does not exit at once.
		running = true;

		start();
		
		return true;
	}
	
	/**
	 * Closes MCI connection, stops debug daemon on the board and closes local socket.
	 */
	public synchronized void stopThread() {
		if (!isRunning())
			return;
		
		// Cleared first so the run loop exits on its next check.
		running = false;
		remoteServerStarted = false;
		// Runs while the device is still connected, which stopRemoteDebugThread requires.
		stopRemoteDebugThread();
		// Closing the socket unblocks a pending read in run().
		stopSocket();
		try {
			join(1000);
		} catch (InterruptedException e) {
			// Nothing to do, thread should have finished
		}
		disconnectMCIDevice();
	}
	
	private boolean connectMCIDevice() {

		device = MCIPlugin.getMCIDevice(comPort, 3);
		
		if (device == null) {
			errorMessage = "Could not retrieve MCI Device for port " + comPort;
			return false;
		}
	
		if (!device.isConnected() && !device.openConnection()) {
			errorMessage = "Could not connect MCI device at port " + comPort + " > " + device.getErrorMessage();
			return false;
		}
		
		MCIPlugin.addProcessToMCIDevice(device, PROCESS_NAME);

		// Read after the connection is open; run() splits outgoing data to this size.
		maxFrameSize = device.getMCISession().getMaxSendFrameSize();
		
		return true;
	}
	
	private boolean startSocket() {
		try {
			socket = new Socket(InetAddress.getByName(LOCAL_ADDRESS), DEBUG_SERVER_PORT);
			socket.setSoTimeout(1000);
			return true;
		} catch (UnknownHostException e) {
			errorMessage = "Could not start local socket > " + e.getMessage();
		} catch (IOException e) {
			errorMessage = "Could not start local socket > " + e.getMessage();
		}
		return false;
	}
	
	private boolean startRemoteDebugThread() {
		
		if (device == null || !device.isConnected()) {
			errorMessage = "Could not start remote debug thread > " + "MCI device is not connected.";
			return false;
		}
		
		// Registered before the daemon starts so its connection-established frame is not missed.
		device.addChannelListener(this);
		
		if (!device.startRemoteDebugDaemon()) {
			errorMessage = "Could not start remote debug thread > " + device.getErrorMessage();
			return false;
		}
		
		return true;
	}
	
	private void disconnectMCIDevice() {
		
		if (device == null)
			return;

		device.removeChannelListener(this);
		MCIPlugin.removeProcessFromMCIDevice(device, PROCESS_NAME);
		
		// Closes the connection only when no other process still uses the device.
		if (device.isConnected() && !MCIPlugin.hasMCIDeviceAnyProcess(device)) {
			device.closeConnection();
		}
	}
	
	private void stopSocket() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void stopRemoteDebugThread() {
		
		if (device == null || !device.isConnected())
			return;
		
		device.stopRemoteDebugDaemon();
	}
	
	/**
	 * Retrieves the latest error message of the local debug thread.
	 * 
	 * @return the latest error message of the local debug thread.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Returns whether the local debug thread is running.
	 * 
	 * @return <code>true</code> if the thread is running, <code>false</code>
	 *         otherwise.
	 */
	public boolean isRunning(){
		return running;
	}
	
	private void sendFramesBuffer() {
		for (MCIFrame frame : framesBuffer){
			// Frames are dropped if the device has disconnected, and the buffer is cleared either
			// way.
			if (device.isConnected())
				device.getMCISession().writeFrame(frame);
		}
		framesBuffer.clear();
	}

}
