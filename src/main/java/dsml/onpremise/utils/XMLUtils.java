/*
 * Parses an XML file from disk into a DOM, then reads or changes attributes of the tags that match
 * a name. Every edit follows the same sequence: parse, walk the getElementsByTagName list, then
 * write the whole document back over the same path through the private helpers. Each call rereads
 * the file, and nothing is kept between calls. The read method never writes.
 */
package dsml.onpremise.utils;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and edits attributes of the product's XML configuration files in place.
 */
public class XMLUtils {

    /**
     * Returns the attribute of the first tag that has it, or null when none has.
     */
    public static String getPropValueFromXMLFile(String filePath, String tagName, String attribute) throws Exception {
        // Tags come in document order, so the first tag that carries the attribute wins, and later
        // duplicates are ignored.
        NodeList tags = parse(filePath).getElementsByTagName(tagName);
        for (int i = 0; i < tags.getLength(); i++) {
            Element tag = (Element) tags.item(i);
            if (tag.hasAttribute(attribute)) {
                return tag.getAttribute(attribute);
            }
        }
        return null;
    }

    /**
     * Sets the attribute on every tag that has it.
     */
    public static void updatePropInXMLFile(String filePath, String tagName, String attribute, String value) throws Exception {
        Document document = parse(filePath);
        NodeList tags = document.getElementsByTagName(tagName);
        for (int i = 0; i < tags.getLength(); i++) {
            Element tag = (Element) tags.item(i);
            if (tag.hasAttribute(attribute)) {
                tag.setAttribute(attribute, value);
            }
        }
        // The file is rewritten even when no tag matched.
        write(document, filePath);
    }

    /**
     * Sets the port of the HTTPS connector, the one that carries the keystore password.
     */
    public static void updateServerXml(String serverXmlPath, int httpsPort) throws Exception {
        Document document = parse(serverXmlPath);
        NodeList connectors = document.getElementsByTagName("Connector");
        for (int i = 0; i < connectors.getLength(); i++) {
            Element connector = (Element) connectors.item(i);
            // Every connector that has a keystorePass attribute gets the new port, and connectors
            // without one keep theirs.
            if (connector.hasAttribute("keystorePass")) {
                connector.setAttribute("port", String.valueOf(httpsPort));
            }
        }
        write(document, serverXmlPath);
    }

    /**
     * Removes every tag whose attribute has the given value.
     */
    public static void deletePropInXMLFile(String filePath, String tagName, String attribute, String value) throws Exception {
        Document document = parse(filePath);
        NodeList tags = document.getElementsByTagName(tagName);
        // The loop walks backwards because the NodeList is live. Removing item i shifts later
        // items down, so a forward walk would skip the tag that follows each removal.
        for (int i = tags.getLength() - 1; i >= 0; i--) {
            Element tag = (Element) tags.item(i);
            // value is dereferenced first, so a null value throws NullPointerException on the
            // first tag checked.
            if (value.equals(tag.getAttribute(attribute))) {
                tag.getParentNode().removeChild(tag);
            }
        }
        write(document, filePath);
    }

    private static Document parse(String filePath) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath));
    }

    private static void write(Document document, String filePath) throws Exception {
        // A default Transformer makes an identity copy, so the edited DOM is serialized as is to
        // the path it was parsed from.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(new File(filePath)));
    }
}
