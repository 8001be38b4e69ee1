/*
 * Parses a provisioning document once into a DOM, answers questions about its characteristic and
 * parm elements, and builds matching XML text by hand. Readers walk siblings with
 * firstCharacteristic and nextCharacteristic, which skip text and parm nodes, and read attributes
 * through attr, which gives null for one that is missing. Writers all go through tag, which
 * escapes values and drops null ones, so the parser reads back the same attribute values.
 * replacePattern and replacement let callers swap a written parm-query for a parm in text already
 * built.
 */
package com.symbol.xml;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A provisioning document: the text it was built from and its DOM. Characteristics are the
 * characteristic, characteristic-error and characteristic-query elements; attributes are the parm,
 * parm-error and parm-query elements.
 */
public class XmlDocument {
    static final String DOC = "wap-provisioningdoc";
    static final String CHAR = "characteristic";
    static final String CHAR_ERROR = "characteristic-error";
    static final String CHAR_QUERY = "characteristic-query";
    static final String PARM = "parm";
    static final String PARM_ERROR = "parm-error";
    static final String PARM_QUERY = "parm-query";

    /**
     * Kept as given, so toString returns the exact input even when it failed to parse.
     */
    private final String text;
    /**
     * Null when parsing failed; firstCharacteristic with a null parent needs it non-null.
     */
    private Document document;

    /**
     * Never throws: text that is null or doesn't parse leaves the document invalid.
     */
    public XmlDocument(String text) {
        this.text = text;
        try {
            this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        } catch (Exception e) {
            this.document = null;
        }
    }

    public boolean isValid() {
        return this.document != null;
    }

    @Override
    public String toString() {
        return this.text;
    }

    /**
     * The first characteristic among the children of parent, or of the root element when parent
     * is null.
     */
    public Node firstCharacteristic(Node parent) {
        // With a null parent the document must have parsed, since its root element is read.
        // Example: under a root holding whitespace, then a parm, then a characteristic, the loop
        // passes the text node and the parm and returns the characteristic.
        Node n = firstChild(parent == null ? this.document.getDocumentElement() : parent);
        while (n != null && !isCharacteristic(n)) {
            n = nextChild(n);
        }
        return n;
    }

    public Node nextCharacteristic(Node node) {
        // Starts from the sibling after node, so passing the last characteristic of a level gives
        // null.
        Node n = nextChild(node);
        while (n != null && !isCharacteristic(n)) {
            n = nextChild(n);
        }
        return n;
    }

    public Node firstChild(Node node) {
        return node.getFirstChild();
    }

    public Node nextChild(Node node) {
        return node.getNextSibling();
    }

    public boolean isCharacteristic(Node node) {
        return isElement(node, CHAR) || isElement(node, CHAR_ERROR) || isElement(node, CHAR_QUERY);
    }

    public boolean isAttribute(Node node) {
        return isElement(node, PARM) || isElement(node, PARM_ERROR) || isElement(node, PARM_QUERY);
    }

    static boolean isElement(Node node, String tag) {
        return node != null && node.getNodeType() == Node.ELEMENT_NODE && tag.equals(node.getNodeName());
    }

    static String attr(Node node, String name) {
        // node must be an element, because getAttributes gives null for other node types and this
        // line would then throw.
        Node a = node.getAttributes().getNamedItem(name);
        return a == null ? null : a.getNodeValue();
    }

    public String getType(Node node) {
        return attr(node, "type");
    }

    public String getAttributeName(Node node) {
        return attr(node, "name");
    }

    public String getAttributeValue(Node node) {
        return attr(node, "value");
    }

    /** A characteristic's version. */
    public String getValue(Node node) {
        return attr(node, "version");
    }

    /** A characteristic-error that has a version. */
    public boolean hasDesc(Node node) {
        // Over characteristic-error elements, hasDesc and hasDescAttr are exact complements split
        // on version, so each such element satisfies exactly one of them.
        return isElement(node, CHAR_ERROR) && attr(node, "version") != null;
    }

    /** A characteristic-error without a version. */
    public boolean hasDescAttr(Node node) {
        return isElement(node, CHAR_ERROR) && attr(node, "version") == null;
    }

    public boolean isLeaf(Node node) {
        return isElement(node, CHAR_QUERY);
    }

    /** A query's version. */
    public String getDefaultValue(Node node) {
        // Null for any element that is not a characteristic-query, even one that has a version.
        return isLeaf(node) ? attr(node, "version") : null;
    }

    public static String docOpen() {
        return "<" + DOC + ">";
    }

    public static String docClose() {
        return "</" + DOC + ">";
    }

    public static String charOpen(String type) {
        return open(CHAR, type, null, null, false);
    }

    public static String charOpen(String type, String version) {
        return open(CHAR, type, version, null, false);
    }

    public static String charClose() {
        return "</" + CHAR + ">";
    }

    public static String descCharOpen(String type, String version, String desc) {
        return open(CHAR_ERROR, type, version, desc, false);
    }

    public static String descCharClose() {
        return "</" + CHAR_ERROR + ">";
    }

    public static String descAttrOpen(String type, String desc) {
        return open(CHAR_ERROR, type, null, desc, false);
    }

    public static String descAttrSelfClosed(String type, String desc) {
        return open(CHAR_ERROR, type, null, desc, true);
    }

    public static String descAttrClose() {
        return descCharClose();
    }

    public static String leafOpen(String type) {
        return open(CHAR_QUERY, type, null, null, false);
    }

    public static String leafOpen(String type, String version) {
        return open(CHAR_QUERY, type, version, null, false);
    }

    public static String leafSelfClosed(String type) {
        return open(CHAR_QUERY, type, null, null, true);
    }

    public static String leafSelfClosed(String type, String version) {
        return open(CHAR_QUERY, type, version, null, true);
    }

    public static String leafClose() {
        return "</" + CHAR_QUERY + ">";
    }

    private static String open(String tag, String type, String version, String desc, boolean selfClosed) {
        // Attributes are always written in type, version, desc order, whatever order the input
        // had.
        return tag(tag, new String[] {"type", type, "version", version, "desc", desc}, selfClosed);
    }

    /**
     * An opening tag with the given name and value pairs, leaving out each pair whose value is
     * null.
     */
    static String tag(String tag, String[] pairs, boolean selfClosed) {
        // Pairs alternate name and value, so the array must have even length. Example: tag("parm",
        // {"name","a","value",null}, true) gives <parm name="a"/>.
        StringBuilder sb = new StringBuilder("<").append(tag);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                sb.append(' ').append(pairs[i]).append("=\"").append(escape(pairs[i + 1])).append('"');
            }
        }
        return sb.append(selfClosed ? "/>" : ">").toString();
    }

    /**
     * Escapes a value for an attribute, line breaks and tabs included, so that parsing gives the
     * same value back.
     */
    static String escape(String value) {
        // The & must be replaced first; done later, it would turn the &lt; made for < into
        // &amp;lt;. Example: a<"b" becomes a&lt;&quot;b&quot;. Line breaks and tabs become
        // character references because an XML parser normalises raw ones in attribute values to
        // spaces.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
    }

    /**
     * The node as XML text; an element with no children is written self-closed.
     */
    public static String nodeToString(Node node) {
        // A non-element node, such as text, gives only its escaped value; a null value counts as
        // empty.
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return escape(node.getNodeValue() == null ? "" : node.getNodeValue());
        }
        NamedNodeMap attrs = node.getAttributes();
        // Each DOM attribute fills one name slot and one value slot, so tag writes them in the
        // order the NamedNodeMap lists them.
        String[] pairs = new String[attrs.getLength() * 2];
        for (int i = 0; i < attrs.getLength(); i++) {
            pairs[2 * i] = attrs.item(i).getNodeName();
            pairs[2 * i + 1] = attrs.item(i).getNodeValue();
        }
        String name = ((Element) node).getTagName();
        // An element parsed from <x></x> has no children, so it comes back as <x/>.
        StringBuilder sb = new StringBuilder(tag(name, pairs, !node.hasChildNodes()));
        if (node.hasChildNodes()) {
            for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
                sb.append(nodeToString(n));
            }
            sb.append("</").append(name).append('>');
        }
        return sb.toString();
    }

    /** Matches the parm-query for name as XmlAttribute writes it. */
    public static String replacePattern(String name) {
        // Matches only text exactly as tag writes it, attribute order and self-closing included.
        // Pattern.quote keeps characters in the name from acting as regex syntax. Example: for
        // name q the pattern finds <parm-query name="q"/> but not <parm-query name="q" />.
        return Pattern.quote(tag(PARM_QUERY, new String[] {"name", name}, true));
    }

    /** The parm that answers the query for name, quoted for String.replaceAll. */
    public static String replacement(String name, String value) {
        // quoteReplacement keeps a $ or backslash in the value from being read as a group
        // reference by replaceAll.
        return Matcher.quoteReplacement(tag(PARM, new String[] {"name", name, "value", value}, true));
    }
}
