package com.prilevio.guitarpro.importers.gpx;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Stand-in for the host's SAX parsing: Android's Xml.parse runs the native Expat parser, which
 * Robolectric does not provide, so these two entry points use the JDK's SAX parser instead
 * (namespace-aware, as Expat is). Text is handed over as Expat does, each line break as a chunk
 * of its own.
 */
@Implements(Xml.class)
public class ShadowXml {

	/**
	 * Android's Xml.Encoding names use underscores, while SAX wants the IANA spelling. So UTF_8
	 * becomes "UTF-8" and ISO_8859_1 becomes "ISO-8859-1".
	 */
	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
		InputSource source = new InputSource(in);
		source.setEncoding(encoding.name().replace('_', '-'));
		reader(contentHandler).parse(source);
	}

	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			reader(contentHandler).parse(new InputSource(new StringReader(xml)));
		} catch (IOException e) {
			// A StringReader gives no real I/O failure, and the shadowed signature allows only
			// SAXException, so any IOException here is treated as impossible.
			throw new AssertionError(e);
		}
	}

	private static XMLReader reader(ContentHandler contentHandler) throws SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			XMLReader reader = new XMLFilterImpl(factory.newSAXParser().getXMLReader()) {
				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					// Each newline is passed on as a one-character chunk, and text between
					// newlines as one chunk. For example, "ab\ncd" arrives as "ab", "\n", "cd".
					for (int i = start, end = start + length; i < end;) {
						int next = i + 1;
						// When ch[i] is a newline, next stays at i + 1, so the newline goes out
						// alone.
						if (ch[i] != '\n')
							while (next < end && ch[next] != '\n')
								next++;
						super.characters(ch, i, next - i);
						i = next;
					}
				}
			};
			reader.setContentHandler(contentHandler);
			return reader;
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}
}
