/*
 * Static entry points for querying and rewriting an XmlDocument. Apart from getVersion and
 * unescapeXml, each method returns null for a null or invalid document and turns any exception
 * into null. The work itself is done by a fresh XmlWriter built on the same document that was
 * passed in, so the argument and the writer's source are one object.
 */
package com.symbol.xml;

import org.w3c.dom.Node;

public class XmlUtils {
    /**
     * The two arrays pair up by position: the i-th name is rewritten with the i-th value through
     * regular-expression replacement on the document text. XmlWriter.replaceAll returns null when
     * the lengths differ.
     */
    public static XmlDocument replaceMany(XmlDocument xml, String[] replacementNodeNames, String[] replacementNodeValues) {
        XmlDocument result = null;
        try {
            if (xml == null) {
                return null;
            }
            if (!xml.isValid()) {
                return null;
            }
            result = new XmlWriter(xml).wrapReplaced(replacementNodeNames, replacementNodeValues);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public static String getVersion() {
        return "5.1.2_EC";
    }

    /**
     * Returns the value of the first attribute whose name matches, ignoring case, among the direct
     * children of the characteristics, in the order the document yields them. Returns null when
     * nothing matches.
     */
    public static String findValue(XmlDocument xml, String name) {
        String result = null;
        try {
            if (xml == null) {
                return null;
            }
            if (!xml.isValid()) {
                return null;
            }
            for (Node node = xml.firstCharacteristic(null); node != null; node = xml.nextCharacteristic(node)) {
                Node n = xml.firstChild(node);
                while (n != null) {
                    if (xml.isAttribute(n) && xml.getAttributeName(n).equalsIgnoreCase(name)) {
                        return xml.getAttributeValue(n);
                    }
                    n = xml.nextChild(n);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Serializes the whole document and writes value in place of the desc of every characteristic
     * whose type equals name exactly. The match here is case-sensitive, unlike findValue and
     * updateNested.
     */
    public static String updateValue(XmlDocument xml, String name, String value) {
        String result = null;
        try {
            if (xml == null) {
                return null;
            }
            if (!xml.isValid()) {
                return null;
            }
            result = new XmlWriter(xml).serializeWith(xml, name, value);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public static String updateNested(XmlDocument xml, String name, String parmName, String parmValue, String value) {
        String result = null;
        try {
            if (xml != null) {
                if (xml.isValid()) {
                    // name is matched against characteristic types ignoring case. Only
                    // matching characteristics pass parmName, parmValue and value down to
                    // their attributes.
                    result = new XmlWriter(xml).serializeSelective(xml, name, parmName, parmValue, value);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The replacements run in this order, so &amp; is decoded after &lt; and &gt;; "&amp;lt;"
     * becomes "&lt;", not "<". A null argument throws NullPointerException, because nothing here
     * catches it.
     */
    public static String unescapeXml(String xml) {
        return xml.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&").replaceAll("&apos;", "'").replaceAll("&quot;", "\"");
    }

    /**
     * Type of each characteristic in iteration order. Returns null, not an empty array, when there
     * are none.
     */
    public static String[] getChildNames(XmlDocument xml) {
        String[] names = null;
        try {
            if (xml == null) {
                return null;
            }
            if (!xml.isValid()) {
                return null;
            }
            names = new XmlWriter(xml).getNames();
        } catch (Exception e) {
        }
        return names;
    }

    /**
     * Same case-sensitive serialization as updateValue, parsed back into an XmlDocument.
     */
    public static XmlDocument replaceNode(XmlDocument xml, String name, String value) {
        XmlDocument result = null;
        try {
            if (xml == null) {
                return null;
            }
            if (!xml.isValid()) {
                return null;
            }
            result = new XmlWriter(xml).wrap(xml, name, value);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Only the first characteristic whose type matches, ignoring case, is used, and each of its
     * direct children becomes a separately wrapped document string.
     */
    public static String[] getValuesByName(XmlDocument xml, String name) {
        String[] sVals = null;
        try {
            if (xml == null) {
                return null;
            }
            if (!xml.isValid()) {
                return null;
            }
            sVals = new XmlWriter(xml).getValues(name);
        } catch (Exception e) {
        }
        return sVals;
    }

    /**
     * Sets the value of every characteristic whose type matches name, ignoring case, then rebuilds
     * the document from the serialized characteristics.
     */
    public static XmlDocument setAttribute(XmlDocument xml, String name, String replacementElement) {
        XmlDocument result = null;
        try {
            if (xml == null) {
                return null;
            }
            if (!xml.isValid()) {
                return null;
            }
            result = new XmlWriter(xml).setAllValues(name, replacementElement);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Value of the first characteristic whose type matches name, ignoring case.
     */
    public static String getText(XmlDocument xml, String name) {
        String result = null;
        try {
            if (xml == null) {
                return null;
            }
            if (!xml.isValid()) {
                return null;
            }
            result = new XmlWriter(xml).getElementText(name);
        } catch (Exception e) {
        }
        return result;
    }
}
