/*
 * Serializes and queries the characteristics of one source XmlDocument. Most methods walk the
 * characteristics with firstCharacteristic and nextCharacteristic, building an XmlCharacteristic
 * for each and joining their XML between docOpen and docClose; replaceAll works on the document
 * text with regular expressions instead. XmlCharacteristic reads every node through this writer's
 * source, so serializeWith and serializeSelective depend on their xml argument being that same
 * document, as XmlUtils arranges. Each method after the constructor returns null on failure
 * instead of throwing.
 */
package com.symbol.xml;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class XmlWriter {
    /**
     * Shared by all writers. It switches on the Log.d tracing in XmlCharacteristic.
     */
    static boolean debugEnabled = false;
    /**
     * Read directly by XmlCharacteristic through its writer field.
     */
    XmlDocument source;

    public XmlWriter(XmlDocument s) {
        this.source = s;
    }

    /**
     * The new value is set only on the XmlCharacteristic built for each matching node. The output
     * is a new XmlDocument parsed from the rebuilt text.
     */
    public XmlDocument setAllValues(String name, String value) {
        XmlDocument result = null;
        try {
            if (this.source != null) {
                StringBuilder builder = new StringBuilder();
                builder.append(XmlDocument.docOpen());
                for (Node n = this.source.firstCharacteristic(null); n != null; n = this.source.nextCharacteristic(n)) {
                    XmlCharacteristic chObj = new XmlCharacteristic(this, n);
                    if (this.source.getType(n).equalsIgnoreCase(name)) {
                        chObj.setValue(value);
                    }
                    // A null param matches no type in toXml, so each desc is written as it was
                    // read.
                    builder.append(chObj.toXml(null, null));
                }
                builder.append(XmlDocument.docClose());
                return new XmlDocument(builder.toString());
            }
        } catch (Exception e) {
        }
        return result;
    }

    public String serializeWith(XmlDocument xml, String name, String dataVal) {
        String result = null;
        try {
            result = XmlDocument.docOpen();
            for (Node n = xml.firstCharacteristic(null); n != null; n = xml.nextCharacteristic(n)) {
                result += new XmlCharacteristic(this, n).toXml(name, dataVal);
            }
            result += XmlDocument.docClose();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Matches name ignoring case, whereas serializeWith relies on toXml's case-sensitive match. If
     * any step throws, the partial output is discarded and null is returned.
     */
    public String serializeSelective(XmlDocument xml, String name, String parmName, String parmValue, String dataVal) {
        String result = null;
        try {
            result = XmlDocument.docOpen();
            Node n = xml.firstCharacteristic(null);
            while (n != null) {
                // Only characteristics of type name, ignoring case, use toXmlWithValues. All
                // others are written back unchanged through toXml(null, null).
                if (xml.getType(n).equalsIgnoreCase(name)) {
                    result += new XmlCharacteristic(this, n).toXmlWithValues(parmName, parmValue, dataVal);
                } else {
                    result += new XmlCharacteristic(this, n).toXml(null, null);
                }
                n = xml.nextCharacteristic(n);
            }
            result += XmlDocument.docClose();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * The pairs are applied one after another on the document text, so a later pattern also sees
     * text produced by earlier replacements. Arrays of different lengths give null, and a null
     * array throws and also ends in null.
     */
    public String replaceAll(String[] nodesToReplace, String[] nodesReplacements) {
        String result = null;
        try {
            if (this.source == null) {
                return null;
            }
            if (nodesToReplace.length != nodesReplacements.length) {
                return null;
            }
            String temp = this.source.toString();
            for (int i = 0; i < nodesToReplace.length; i++) {
                temp = temp.replaceAll(XmlDocument.replacePattern(nodesToReplace[i]), XmlDocument.replacement(nodesToReplace[i], nodesReplacements[i]));
            }
            return temp;
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Returns null, not an empty array, when the source is missing or has no characteristics.
     */
    public String[] getNames() {
        String[] names = null;
        try {
            ArrayList<String> nameList = new ArrayList<>();
            if (this.source == null) {
                return null;
            }
            Node node = this.source.firstCharacteristic(null);
            if (node == null) {
                return null;
            }
            while (node != null) {
                nameList.add(this.source.getType(node));
                node = this.source.nextCharacteristic(node);
            }
            names = nameList.toArray(new String[nameList.size()]);
        } catch (Exception e) {
        }
        return names;
    }

    /**
     * Stops at the first characteristic whose type matches, ignoring case, so later matches are
     * ignored. With no match the result stays null.
     */
    public String[] getValues(String name) {
        String[] values = null;
        try {
            Node node = this.source.firstCharacteristic(null);
            while (node != null) {
                if (!this.source.getType(node).equalsIgnoreCase(name)) {
                    node = this.source.nextCharacteristic(node);
                } else {
                    XmlCharacteristic chObj = new XmlCharacteristic(this, node);
                    values = chObj.toXmlValues(null, null);
                    break;
                }
            }
        } catch (Exception e) {
        }
        return values;
    }

    /**
     * Parses the serializeWith text into a new XmlDocument. Any failure gives null.
     */
    public XmlDocument wrap(XmlDocument xml, String name, String dataVal) {
        XmlDocument result = null;
        try {
            result = new XmlDocument(serializeWith(xml, name, dataVal));
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Like wrap, but the new document comes from the regex-based replaceAll on the source text
     * rather than from re-serializing the characteristics.
     */
    public XmlDocument wrapReplaced(String[] nodesToReplace, String[] nodesReplacements) {
        XmlDocument result = null;
        try {
            if (this.source != null) {
                result = new XmlDocument(replaceAll(nodesToReplace, nodesReplacements));
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the stored value of the first characteristic whose type matches, ignoring case. This
     * is the same field that setAllValues overwrites.
     */
    public String getElementText(String element) {
        String result = null;
        try {
            Node node = this.source.firstCharacteristic(null);
            while (node != null) {
                if (!this.source.getType(node).equalsIgnoreCase(element)) {
                    node = this.source.nextCharacteristic(node);
                } else {
                    XmlCharacteristic chObj = new XmlCharacteristic(this, node);
                    result = chObj.getValue();
                    break;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
}
