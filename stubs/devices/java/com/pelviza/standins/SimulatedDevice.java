// Stand-in for a device (not the maker's code): one device model, with settings and state groups,
// Python autostart lines, a file system in a temp folder, reboot and factory-default effects, an
// XBee network and Dia channels. It answers RCI requests by computing each reply from the model; a
// set changes what later queries return; an unknown group, command or setting gives an RCI error.
package com.pelviza.standins;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class SimulatedDevice {

	/** A settings or state group: its name, its index (0 when it has none) and its values. */
	static class Group {
		final String name;
		final int index;
		final LinkedHashMap<String, String> values = new LinkedHashMap<>();

		Group(String name, int index, String... pairs) {
			this.name = name;
			this.index = index;
			for (int i = 0; i < pairs.length; i += 2)
				values.put(pairs[i], pairs[i + 1]);
		}

		Group copy() {
			Group copy = new Group(name, index);
			copy.values.putAll(values);
			return copy;
		}

		Element toElement() {
			Element element = new Element(name);
			if (index > 0)
				element.setAttribute("index", String.valueOf(index));
			values.forEach((k, v) -> element.addContent(new Element(k).setText(v)));
			return element;
		}
	}

	/** The login page's answer: 404 classic upload, 303 form upload, 200 login form. */
	public int uploadMode = 404;
	public String user;
	public String password;
	/** The largest file the file system takes. */
	public long maxFileSize = 1 << 20;
	public final Path root;
	public final List<String> ran = new ArrayList<>();
	public int reboots;
	public String firmware;
	/** What ADDP reports of the hardware. */
	public String hardwareRevision = "A";
	public int portCount = 1;
	public String xbeeFirmware;
	public final List<Map<String, String>> xbeeNodes = new ArrayList<>();
	public final Map<String, Map<String, String>> diaChannels = new LinkedHashMap<>();
	private final List<Group> defaults = new ArrayList<>();
	private final List<Group> settings = new ArrayList<>();
	private final List<Group> state = new ArrayList<>();

	public SimulatedDevice(String product, String mac, String ip, String deviceId) throws IOException {
		root = Files.createTempDirectory("device");
		Files.createDirectories(root.resolve("WEB/python"));
		defaults.add(new Group("system", 0, "description", product + " device", "contact", "", "location", ""));
		defaults.add(new Group("mgmtglobal", 0, "deviceId", deviceId));
		defaults.add(new Group("boot", 0, "ip", ip, "subnet", "255.255.255.0", "gateway", ip.replaceAll("\\.\\d+$", ".1"), "dhcp", "false"));
		for (int i = 1; i <= 4; i++)
			defaults.add(new Group("python", i, "state", "off", "command", "", "onexit", "none"));
		defaults.add(new Group("mgmtconnection", 1, "connectionEnabled", "off", "serverAddress", "", "connectionType", "lan", "reconnectTime", "60"));
		for (int i = 1; i <= 2; i++)
			defaults.add(new Group("autostart", i, "cmd", ""));
		state.add(new Group("device_info", 0, "product", product, "mac", mac, "firmwaresoftrevstr", "2.8.1.4"));
		setFactoryDefaults();
		Map<String, String> coordinator = new LinkedHashMap<>();
		coordinator.put("ext_addr", "00:13:a2:00:40:0a:11:01");
		coordinator.put("node_id", "coordinator");
		coordinator.put("node_type", "coordinator");
		xbeeNodes.add(coordinator);
		Map<String, String> channels = new LinkedHashMap<>();
		channels.put("temperature", "21.5");
		diaChannels.put("sensor0", channels);
	}

	private void setFactoryDefaults() {
		settings.clear();
		defaults.forEach(g -> settings.add(g.copy()));
	}

	/** Returns a value of a settings group (index 0 for a group without index). */
	public synchronized String setting(String group, int index, String name) {
		return find(settings, group, index).values.get(name);
	}

	/** Returns a value of the device_info state group. */
	public synchronized String state(String name) {
		return find(state, "device_info", 0).values.get(name);
	}

	/** Removes a settings group, as a device model without it. */
	public synchronized void withoutGroup(String name) {
		defaults.removeIf(g -> g.name.equals(name));
		settings.removeIf(g -> g.name.equals(name));
	}

	/** Removes one value of a settings group, as a device model without that setting. */
	public synchronized void withoutSetting(String group, String name) {
		find(defaults, group, 0).values.remove(name);
		find(settings, group, 0).values.remove(name);
	}

	private static Group find(List<Group> groups, String name, int index) {
		for (Group g : groups)
			if (g.name.equals(name) && (g.index == index || index == 0 && g.index == 1))
				return g;
		return null;
	}

	/** What else a front end does when the device runs a command line (may be null). */
	public java.util.function.Consumer<String> onRun;

	/** Runs a command line as the device would: it is recorded as run. */
	public synchronized void run(String commandLine) {
		ran.add(commandLine);
		if (onRun != null)
			onRun.accept(commandLine);
	}

	/** Maps a device path such as /WEB/python/a.py into the device's folder. */
	public Path file(String devicePath) throws IOException {
		Path path = root.resolve(devicePath.replaceFirst("^/+", "")).normalize();
		if (!path.startsWith(root))
			throw new IOException("Invalid path " + devicePath);
		return path;
	}

	/** Stores a file; returns null, or the reason it was refused. */
	public String store(String devicePath, byte[] data) throws IOException {
		if (data.length > maxFileSize)
			return "Not enough space to store " + devicePath;
		Path path = file(devicePath);
		Files.createDirectories(path.getParent());
		Files.write(path, data);
		return null;
	}

	/** Answers an RCI request document. */
	@SuppressWarnings("unchecked")
	public synchronized String answer(String request) {
		Element reply = new Element("rci_reply").setAttribute("version", "1.1");
		try {
			Element rci = new SAXBuilder().build(new StringReader(request)).getRootElement();
			if (!rci.getName().equals("rci_request"))
				throw new IllegalArgumentException("not an rci_request: " + rci.getName());
			for (Element command : new ArrayList<Element>(rci.getChildren())) {
				Element answer = new Element(command.getName());
				reply.addContent(answer);
				try {
					execute(command, answer);
				} catch (Exception e) {
					answer.removeContent();
					answer.addContent(error(e.getMessage()));
				}
			}
		} catch (Exception e) {
			reply.addContent(error("Malformed request: " + e.getMessage()));
		}
		return new XMLOutputter().outputString(reply);
	}

	private static Element error(String desc) {
		return new Element("error").setAttribute("id", "1").addContent(new Element("desc").setText(desc));
	}

	@SuppressWarnings("unchecked")
	private void execute(Element command, Element answer) throws IOException {
		List<Element> children = command.getChildren();
		switch (command.getName()) {
			case "query_state":
			case "query_setting": {
				List<Group> groups = command.getName().equals("query_state") ? state : settings;
				if (children.isEmpty())
					groups.forEach(g -> answer.addContent(g.toElement()));
				for (Element child : children) {
					String index = child.getAttributeValue("index");
					boolean found = false;
					for (Group g : groups)
						if (g.name.equals(child.getName()) && (index == null || index.equals(String.valueOf(g.index)))) {
							answer.addContent(g.toElement());
							found = true;
						}
					if (!found)
						throw new IllegalArgumentException("Unknown group " + child.getName() + (index == null ? "" : " index " + index));
				}
				break;
			}
			case "set_setting":
				for (Element child : children) {
					String index = child.getAttributeValue("index");
					Group g = find(settings, child.getName(), index == null ? 0 : Integer.parseInt(index));
					if (g == null)
						throw new IllegalArgumentException("Unknown group " + child.getName());
					for (Element value : (List<Element>) child.getChildren()) {
						if (!g.values.containsKey(value.getName()))
							throw new IllegalArgumentException("Unknown setting " + child.getName() + "/" + value.getName());
					}
					for (Element value : (List<Element>) child.getChildren())
						g.values.put(value.getName(), value.getText());
					answer.addContent(new Element(g.name));
				}
				break;
			case "set_factory_default":
				setFactoryDefaults();
				break;
			case "reboot":
				// A real device restarts and drops its connections on reboot; this stub only
				// counts the reboot and, at once, runs the command of each python group whose
				// state is on and each non-empty autostart cmd, with settings left as they were.
				reboots++;
				for (Group g : settings)
					if (g.name.equals("python") && g.values.get("state").equals("on")
							|| g.name.equals("autostart") && !g.values.get("cmd").isEmpty())
						run(g.values.getOrDefault("command", g.values.get("cmd")));
				break;
			case "query_descriptor":
				for (Element child : children.isEmpty() ? List.of(new Element("query_setting"), new Element("query_state")) : children) {
					Element descriptor = new Element("descriptor").setAttribute("element", child.getName());
					for (Group g : child.getName().equals("query_state") ? state : settings)
						if (g.index <= 1)
							descriptor.addContent(new Element("element").setAttribute("name", g.name));
					answer.addContent(descriptor);
				}
				break;
			case "do_command":
				answer.setAttribute("target", command.getAttributeValue("target", ""));
				for (Element child : children)
					answer.addContent(doCommand(command.getAttributeValue("target", ""), child));
				break;
			default:
				throw new IllegalArgumentException("Unknown command " + command.getName());
		}
	}

	private Element doCommand(String target, Element command) throws IOException {
		Element answer = new Element(command.getName());
		String key = target + "/" + command.getName();
		switch (key) {
			case "file_system/ls": {
				Path dir = file(command.getAttributeValue("dir"));
				if (!Files.isDirectory(dir))
					throw new IOException("No such directory " + command.getAttributeValue("dir"));
				try (Stream<Path> entries = Files.list(dir)) {
					for (Path p : (Iterable<Path>) entries.sorted()::iterator)
						answer.addContent(Files.isDirectory(p) ? new Element("dir").setAttribute("name", p.getFileName().toString())
								: new Element("file").setAttribute("name", p.getFileName().toString()).setAttribute("size", String.valueOf(Files.size(p))));
				}
				break;
			}
			case "file_system/rm":
				if (!Files.deleteIfExists(file(command.getAttributeValue("path"))))
					throw new IOException("No such file " + command.getAttributeValue("path"));
				break;
			case "file_system/put_file": {
				String refused = store(command.getAttributeValue("path"), Base64.getDecoder().decode(command.getChildTextTrim("data")));
				if (refused != null)
					throw new IOException(refused);
				break;
			}
			case "file_system/get_file": {
				Path p = file(command.getAttributeValue("path"));
				if (!Files.isRegularFile(p))
					throw new IOException("No such file " + command.getAttributeValue("path"));
				answer.addContent(new Element("data").setText(Base64.getEncoder().encodeToString(Files.readAllBytes(p))));
				break;
			}
			case "firmware/update_firmware":
				// As with the web form, a real device would write the decoded image; here only the
				// filename attribute and the decoded length are kept, and the data is otherwise
				// discarded.
				firmware = command.getAttributeValue("filename") + ":" + Base64.getDecoder().decode(command.getChildTextTrim("data")).length;
				break;
			case "zigbee/update_firmware":
				xbeeFirmware = command.getAttributeValue("filename") + ":" + Base64.getDecoder().decode(command.getChildTextTrim("data")).length;
				break;
			case "zigbee/discover":
				for (Map<String, String> node : xbeeNodes) {
					Element device = new Element("device").setAttribute("index", String.valueOf(answer.getContentSize() + 1));
					node.forEach((k, v) -> device.addContent(new Element(k).setText(v)));
					answer.addContent(device);
				}
				break;
			case "idigi_dia/channel_dump":
				diaChannels.forEach((name, channels) -> {
					if (!command.getAttributeValue("device", name).equals(name))
						return;
					Element device = new Element("device").setAttribute("name", name);
					channels.forEach((k, v) -> device.addContent(new Element("channel").setAttribute("name", k).setAttribute("value", v)));
					answer.addContent(device);
				});
				break;
			case "python/run":
				// A real device starts the Python script itself; here the command line is only
				// recorded in ran and passed to onRun, so nothing executes unless a front end has
				// set onRun.
				run(command.getTextTrim());
				break;
			default:
				throw new IllegalArgumentException("Unknown command " + key);
		}
		return answer;
	}
}
