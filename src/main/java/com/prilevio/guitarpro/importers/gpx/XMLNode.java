/*
 * Builds a plain tree of XMLNode objects from an XML string. parseString parses the string with
 * the JDK DOM parser and wraps the document's first child node. The private constructor then walks
 * the DOM recursively, copying each node's name, attributes, text and CDATA and linking every
 * child back to its parent. Built nodes hold only copied strings, maps and lists, with no
 * reference to the DOM. toString renders the tree as indented text.
 */
package com.prilevio.guitarpro.importers.gpx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLNode {

	private String name = null;
	private Map<String, String> attributes = new HashMap<String, String>();
	private List<XMLNode> children = new ArrayList<XMLNode>();
	private XMLNode parent = null;
	private String content = null;
	private String cdata = null;

	private XMLNode(XMLNode parent, Node node) {
		this.name = node.getNodeName();
		this.parent = parent;

		// Create attribute structure
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			int attributesLength = attributes.getLength();
			for (int i = 0; i < attributesLength; i++) {
				Node attrNode = attributes.item(i);
				this.attributes.put(attrNode.getNodeName(),
						attrNode.getNodeValue());
			}
		}

		NodeList childNodes = node.getChildNodes();
		if (childNodes != null) {
			int length = childNodes.getLength();

			// With no child nodes at all, content is taken from the node's own getTextContent.
			if (length == 0) {
				this.content = node.getTextContent();
			}

			for (int i = 0; i < length; i++) {
				Node childNode = childNodes.item(i);

				String nodeName = childNode.getNodeName();
				// Each text or CDATA child overwrites the previous one, so only the last survives.
				// For <a>x<b/>y</a>, content ends as y and b becomes the only child. Whitespace
				// between elements also counts as a text node. Every other node kind, including
				// comments, becomes a child XMLNode.
				if (nodeName.equals("#text")) {
					this.content = childNode.getTextContent();
				} else if (nodeName.equals("#cdata-section")) {
					this.cdata = childNode.getNodeValue();
				} else {
					this.children.add(new XMLNode(this, childNode));
				}
			}
		}
	}

	public String getName() {
		return this.name;
	}

	public Map<String, String> getAttributes() {
		return this.attributes;
	}

	public List<XMLNode> getChildren() {
		return this.children;
	}

	public XMLNode getParent() {
		return this.parent;
	}

	public String getContent() {
		return this.content;
	}

	public String getCdata() {
		return this.cdata;
	}

	private XMLNode(Node node) {
		this(null, node);
	}

	public static XMLNode parseString(String xml) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// External general and parameter entities are switched off where the parser supports
			// it. A parser that rejects a feature leaves it at its default, and parsing goes on.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Not every parser supports these features
		}

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			// getBytes encodes with the platform default charset before the parser reads the
			// bytes.
			InputStream is = new ByteArrayInputStream(xml.getBytes());
			Document doc = db.parse(is);
			NodeList nodes = doc.getChildNodes();

			// Only the document's first child node is wrapped, and later top-level nodes are
			// dropped. Parse, I/O and configuration errors print a stack trace and return null.
			if (nodes.getLength() < 1) {
				return null;
			}
			XMLNode node = new XMLNode(nodes.item(0));
			return node;

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return null;
		} catch (SAXException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String spaces(int n) {
		String strSpaces = "";
		for (int i = 0; i < n; i++) {
			strSpaces += " ";
		}
		return strSpaces;
	}

	private String toString(int depth) {
		// Output takes the form name<attrs> { ... } with one leading space per depth level.
		// Attributes are appended as key=value with no separator, in HashMap iteration order.
		// Example: a root whose content is x renders as root<> {\n content = x\n}.
		String serialization = spaces(depth) + this.name + "<";

		for (String key : this.attributes.keySet()) {
			serialization += key + "=" + this.attributes.get(key);
		}

		serialization += "> {\n";

		if (this.content != null) {
			serialization += spaces(depth + 1) + "content = " + this.content
					+ "\n";
		}

		if (this.cdata != null) {
			serialization += spaces(depth + 1) + "cdata = " + this.cdata + "\n";
		}

		for (XMLNode node : this.children) {
			// Children are rendered one level deeper. A child's closing brace has no newline, so
			// the next child or the parent's closing brace follows on the same line.
			serialization += node.toString(depth + 1);
		}

		serialization += spaces(depth) + "}";

		return serialization;
	}

	@Override
	public String toString() {
		return toString(0);
	}
}
