package com.obmelor.util;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helper of the util library: one shared instance that builds documents and writes them as
 * UTF-8 XML, indented or as they stand.
 */
public class DomHelper {

    private static final DomHelper instance = new DomHelper();

    private boolean indent = true;

    public static DomHelper get() {
        return instance;
    } // get

    public Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    } // newDocument

    /**
     * Creates the element and appends it to the parent, which is a Document or an Element.
     */
    public Element addElement(String name, Node parent) {
        Document doc = (parent instanceof Document ? (Document) parent : parent.getOwnerDocument());
        return (Element) parent.appendChild(doc.createElement(name));
    } // addElement

    public void addText(String text, Node parent) {
        parent.appendChild(parent.getOwnerDocument().createTextNode(text));
    } // addText

    public void setIndent(boolean indent) {
        this.indent = indent;
    } // setIndent

    public void transform(Document doc, OutputStream os) {
        transform(doc, new StreamResult(os));
    } // transform

    public void transform(Document doc, Writer writer) {
        transform(doc, new StreamResult(writer));
    } // transform

    /**
     * Callers catch only I/O exceptions, so a failed transform is rethrown unchecked.
     */
    private void transform(Document doc, StreamResult result) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            transformer.transform(new DOMSource(doc), result);
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    } // transform
} // class
