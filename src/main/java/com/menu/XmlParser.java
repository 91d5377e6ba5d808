/*
 * Turns XML text into a DOM document with the JDK's default parser factory, so truncated or
 * malformed text throws.
 */
package com.menu;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses XML text into a DOM document.
 */
public class XmlParser {

    public Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }
}
