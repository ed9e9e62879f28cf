/*
 * Parses an XML string into a DOM Document. getValue then reads the text of a child tag from any
 * element of that tree.
 */
package com.fendaren.gpsarea_free;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XMLFile {
	public static Document XMLfromString(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	// The text of the first element of that tag inside item.
	public static String getValue(Element item, String tag) {
		// The tag must occur inside item. Otherwise item(0) is null and this call throws a
		// NullPointerException.
		return item.getElementsByTagName(tag).item(0).getTextContent();
	}
}
