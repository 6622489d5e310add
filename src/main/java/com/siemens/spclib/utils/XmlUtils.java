/*
 * Helpers for reading and writing XML: escape makes a string safe to place in XML text or an
 * attribute, loadXMLFromByteArray parses raw bytes into a DOM Document with the JDK's default
 * parser factory, and hashMapWithAttributesOfElement reads an element's attributes into a map of
 * names to values.
 */
package com.siemens.spclib.utils;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlUtils {

    /** Escapes a value for use in XML text or an attribute. */
    public static String escape(String string) {
        // A null value becomes an empty string, so callers can write it without a null check.
        if (string == null)
            return "";
        // The ampersand is replaced first; otherwise the "&" of the entities added after it would
        // be escaped again, turning "<" into "&amp;lt;" instead of "&lt;".
        return string.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static Document loadXMLFromByteArray(byte[] data) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    /** A new map of the element's attribute names to their values. */
    public static Map<String, String> hashMapWithAttributesOfElement(Node element) {
        Map<String, String> map = new HashMap<String, String>();
        NamedNodeMap attributes = element.getAttributes();
        // Only element nodes have attributes in DOM, so any other node gives a null map; the loop
        // checks for that and returns an empty map.
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            map.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        return map;
    }
}
