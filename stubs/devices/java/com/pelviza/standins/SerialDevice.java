// Stand-in for a device on a serial port (not the maker's code): socat makes a pty pair and links
// one end into a device folder as ttyUSB<n> or ttyS<n>; this class serves the other end. It answers
// AT commands (AT, AT&MCI? as an AT-only device with ERROR), RCI over AT (AT&RCI=<length> and the
// request) from a SimulatedDevice, and runs a Python script it is asked to run with python3 in the
// device's folder, sending each output line on the Python stream ("+PY:"). It can be set to answer
// only at one baud rate, read from the port's settings with stty, as a UART device does.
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
				if (b != '\r') {
					if (b != '\n')
						line.write(b);
					continue;
				}
				String command = line.toString(StandardCharsets.UTF_8);
				line.reset();
				if (command.startsWith("AT&RCI=")) {
					ByteArrayOutputStream request = new ByteArrayOutputStream();
					for (int n = Integer.parseInt(command.substring(7)); n > 0 && (b = in.read()) >= 0; n--)
						request.write(b);
					if (answers())
						send(device.answer(request.toString(StandardCharsets.UTF_8)) + "\r\nOK");
				} else if (answers())
					send(command.equals("AT") ? "OK" : "ERROR");
			}
		} catch (IOException e) {
			// The port is gone.
		}
	}

	/** Whether the port's current baud rate is one the device answers at. */
	private boolean answers() throws IOException {
		if (answerBaud == 0)
			return true;
		Process stty = new ProcessBuilder("stty", "-F", link.toString(), "speed").start();
		String speed = new String(stty.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		return speed.equals(String.valueOf(answerBaud));
	}

	/** Runs "path args" with python3 from the device's folder and streams its output. */
	private void runScript(String commandLine) {
		List<String> words = new ArrayList<>(Arrays.asList(commandLine.trim().split("\\s+")));
		new Thread(() -> {
			try {
				List<String> command = new ArrayList<>(List.of("python3", device.file(words.get(0)).toString()));
				command.addAll(words.subList(1, words.size()));
				Process python = new ProcessBuilder(command).redirectErrorStream(true).start();
				for (String output : new String(python.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"))
					send("+PY:" + output);
			} catch (IOException e) {
				// The script could not run; the device has nothing to send.
			}
		}).start();
	}
}
