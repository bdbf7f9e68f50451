// Replacement for the maker's RCI plug-in class, which cannot be had: parses an rci_reply into groups (JDOM 1).
package com.pelviza.workbench.rci;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.groups.RCICommand;
import com.pelviza.workbench.rci.model.RCIModels;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class RCIResponseParser {

	private final String rciAnswer;
	private Hashtable<String, AbstractRCICommandGroup> groups;
	private Element reply;
	private String errorMessage;

	public RCIResponseParser(String rciAnswer) {
		this.rciAnswer = rciAnswer;
	}

	/**
	 * Parses the answer. Each element under the reply's command (query_state, query_setting...)
	 * is a group keyed by its name (name_index for an index above 1), its children are the
	 * commands. Returns false, keeping the reason, when the reply holds an error.
	 */
	@SuppressWarnings("unchecked")
	public boolean startParsing() throws JDOMException, IOException {
		reply = new SAXBuilder().build(new StringReader(rciAnswer)).getRootElement();
		groups = new Hashtable<String, AbstractRCICommandGroup>();
		errorMessage = findError(reply);
		if (errorMessage != null)
			return false;
		for (Element command : (List<Element>) reply.getChildren()) {
			for (Element groupElement : (List<Element>) command.getChildren()) {
				AbstractRCICommandGroup group = RCIModels.cloneGroup(groupElement.getName());
				for (Element value : (List<Element>) groupElement.getChildren())
					group.addCommand(new RCICommand(value.getName(), value.getText()));
				String index = groupElement.getAttributeValue("index");
				groups.put(index == null || index.equals("1") ? group.getName() : group.getName() + "_" + index, group);
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private static String findError(Element element) {
		if (element.getName().equals("error")) {
			String desc = element.getChildText("desc");
			String hint = element.getChildText("hint");
			return (desc == null ? "RCI error " + element.getAttributeValue("id") : desc) + (hint == null ? "" : ": " + hint);
		}
		for (Element child : (List<Element>) element.getChildren()) {
			String error = findError(child);
			if (error != null)
				return error;
		}
		return null;
	}

	public Hashtable<String, AbstractRCICommandGroup> getGroups() {
		return groups;
	}

	/** Returns the root element of the parsed reply. */
	public Element getReply() {
		return reply;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
