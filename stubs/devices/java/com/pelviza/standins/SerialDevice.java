// Stand-in for a device on a serial port (not the maker's code): socat makes a pty pair and links
// one end into a device folder as ttyUSB<n> or ttyS<n>; this class serves the other end. It answers
// AT commands (AT; AT&MCI? with OK when it speaks MCI, ERROR otherwise), RCI over AT (AT&RCI=<length>
// and the request) from a SimulatedDevice, and runs a Python script it is asked to run with python3 in
// the device's folder (the root of its file system), sending each output line on the Python stream
// ("+PY:", or standard output frames in MCI). An MCI device also takes MCI frames (the layout MCISession writes): control
// requests on channel 0 (SYNC, VER?, DBG START/STOP), AT commands on 1, standard input on 2, RCI on
// 3, and on 8 a plain stand-in for the on-board debugger that, once started, announces the
// connection and sends back the debug data it gets. It can be set to answer lines and frames only at
// one baud rate, read from the port's settings with stty, as a UART device does.
package com.pelviza.standins;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialDevice {

	public final SimulatedDevice device;
	public final Path link;
	/** The only baud rate the device answers at; 0 for any. */
	public volatile int answerBaud;
	/** Whether the device speaks MCI. */
	public volatile boolean mci;
	/** The standard input the device got, and the sizes of the debug data frames. */
	public final List<String> stdin = new java.util.concurrent.CopyOnWriteArrayList<>();
	public final List<Integer> debugFrameSizes = new java.util.concurrent.CopyOnWriteArrayList<>();
	private volatile boolean mciMode;
	private volatile boolean debugging;
	private final Process socat;
	private final InputStream in;
	private final OutputStream out;

	public SerialDevice(SimulatedDevice device, Path folder, String name) throws IOException, InterruptedException {
		this.device = device;
		this.link = folder.resolve(name);
		Path inner = folder.resolve("." + name + ".device");
		socat = new ProcessBuilder("socat", "pty,link=" + link + ",rawer", "pty,link=" + inner + ",rawer").redirectErrorStream(true).start();
		for (int i = 0; i < 100 && !(Files.exists(link) && Files.exists(inner)); i++)
			Thread.sleep(50);
		in = new FileInputStream(inner.toFile());
		out = new FileOutputStream(inner.toFile());
		device.onRun = this::runScript;
		Thread thread = new Thread(this::serve, "serial-device-" + name);
		thread.setDaemon(true);
		thread.start();
	}

	/** Takes the port away, as unplugging the device does. */
	public void stop() throws InterruptedException {
		socat.destroy();
		socat.waitFor();
	}

	/** Sends a line on one of the device's streams ("+PY:", "+USB:", "+CMD:"). */
	public synchronized void send(String line) throws IOException {
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private void serve() {
		try {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0) {
				if (b == 0x7E && mci && line.size() == 0) {
					frame();
					continue;
				}
				if (b != '\r') {
					if (b != '\n')
						line.write(b);
					continue;
				}
				String command = line.toString(StandardCharsets.UTF_8);
				line.reset();
				mciMode = false;
				if (command.startsWith("AT&RCI=")) {
					ByteArrayOutputStream request = new ByteArrayOutputStream();
					for (int n = Integer.parseInt(command.substring(7)); n > 0 && (b = in.read()) >= 0; n--)
						request.write(b);
					if (answers())
						send(device.answer(request.toString(StandardCharsets.UTF_8)) + "\r\nOK");
				} else if (answers())
					send(at(command));
			}
		} catch (IOException e) {
			// The port is gone.
		}
	}

	private String at(String command) {
		return command.equals("AT") ? "OK" : command.equals("AT&MCI?") && mci ? "1\r\nOK" : "ERROR";
	}

	/** Reads the rest of a frame and answers it. */
	private void frame() throws IOException {
		int channel = in.read();
		int length = in.read() << 8 | in.read();
		byte[] payload = new byte[length];
		for (int i = 0; i < length; i++)
			payload[i] = (byte) in.read();
		int sum = channel + (length >> 8) + (length & 0xFF);
		for (byte p : payload)
			sum += p & 0xFF;
		if ((byte) in.read() != (byte) (0xFF - (sum & 0xFF)) || !answers())
			return;
		String text = new String(payload, StandardCharsets.UTF_8);
		switch (channel) {
			case 0:
				if (text.equals("SYNC"))
					mciMode = true;
				sendFrame(0, text.equals("SYNC") ? "SYNC" : text.equals("VER?") ? "VER 1.2" : text.equals("DBG START") ? "DBG STARTED"
						: text.equals("DBG STOP") ? "DBG STOPPED" : "ERROR");
				if (text.startsWith("DBG "))
					debugging = text.equals("DBG START");
				if (debugging && text.equals("DBG START"))
					sendFrame(8, new byte[] {1});
				break;
			case 1:
				sendFrame(1, at(text.trim()));
				break;
			case 2:
				stdin.add(text);
				break;
			case 3:
				sendFrame(3, device.answer(text));
				break;
			case 8:
				if (debugging && length > 0 && payload[0] == 0) {
					debugFrameSizes.add(length - 1);
					sendFrame(8, payload);
				}
				break;
			default:
		}
	}

	private void sendFrame(int channel, String text) throws IOException {
		sendFrame(channel, text.getBytes(StandardCharsets.UTF_8));
	}

	private synchronized void sendFrame(int channel, byte[] payload) throws IOException {
		int sum = channel + (payload.length >> 8) + (payload.length & 0xFF);
		for (byte p : payload)
			sum += p & 0xFF;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x7E);
		frame.write(channel);
		frame.write(payload.length >> 8);
		frame.write(payload.length);
		frame.writeBytes(payload);
		frame.write(0xFF - (sum & 0xFF));
		out.write(frame.toByteArray());
		out.flush();
	}

	/** Whether the port's current baud rate is one the device answers at. */
	private boolean answers() throws IOException {
		if (answerBaud == 0)
			return true;
		Process stty = new ProcessBuilder("stty", "-F", link.toString(), "speed").start();
		String speed = new String(stty.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		return speed.equals(String.valueOf(answerBaud));
	}

	/** Runs "path args" with python3 in the device's folder and streams its output. */
	private void runScript(String commandLine) {
		List<String> words = new ArrayList<>(Arrays.asList(commandLine.trim().split("\\s+")));
		new Thread(() -> {
			try {
				List<String> command = new ArrayList<>(List.of("python3", device.file(words.get(0)).toString()));
				command.addAll(words.subList(1, words.size()));
				Process python = new ProcessBuilder(command).directory(device.root.toFile()).redirectErrorStream(true).start();
				for (String output : new String(python.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"))
					if (mciMode)
						sendFrame(2, output + "\n");
					else
						send("+PY:" + output);
			} catch (IOException e) {
				// The script could not run; the device has nothing to send.
			}
		}).start();
	}
}
