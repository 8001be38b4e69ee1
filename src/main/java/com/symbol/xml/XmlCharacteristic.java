/*
 * Mirrors one characteristic element of an XmlDocument as a small tree of XmlAttribute and nested
 * XmlCharacteristic objects, and writes that tree back out as XML text. The constructor reads the
 * type, the desc flags, the leaf flag, the default value and the current value through the owning
 * writer's source document. It then detects a self-closing tag and walks the node's children in
 * order, giving every attribute and child one shared running index. toXml and toXmlWithValues pick
 * an opening tag from those flags, replay attributes and children by that index so their
 * interleaving survives, then pick a closing tag. XmlWriter builds one of these for each
 * characteristic it iterates, and may call setValue before serializing it.
 */
package com.symbol.xml;

import android.util.Log;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class XmlCharacteristic {
    /**
     * Attributes and children are held in separate lists, so their order relative to each other
     * lives only in each element's index field. Both lists stay null when the node is not a
     * characteristic, and methods that then touch them throw into their own catch blocks.
     */
    private ArrayList<XmlAttribute> attributes;
    private ArrayList<XmlCharacteristic> childElements;
    /**
     * Used only in the leaf tag forms. A null here selects the leafOpen or leafSelfClosed overload
     * that takes no value.
     */
    private String defaultValue;
    private String desc;
    /**
     * True when the source element was written as a self-closing tag. It chooses between the
     * self-closed and open forms, and decides whether a closing tag follows.
     */
    private boolean endTag;
    private boolean hasDesc;
    private boolean hasDescAttr;
    /**
     * Position among the parent's attributes and children combined, assigned by the parent's
     * addChild. It stays 0 for a characteristic that is never added to a parent.
     */
    private int index;
    private boolean leaf;
    private int level;
    private String type;
    /**
     * Written through charOpen or descCharOpen. setValue can replace it before serializing.
     */
    private String value;
    /**
     * Gives access to the source XmlDocument, whose helper methods classify and read each node.
     */
    final XmlWriter writer;

    public XmlCharacteristic(XmlWriter xmlWriter, Node node) {
        this.writer = xmlWriter;
        this.desc = "";
        this.defaultValue = "";
        this.endTag = false;
        this.value = "";
        this.index = 0;
        this.level = 0;
        // A node that is not a characteristic skips everything below, so type and both lists stay
        // null and the empty-string defaults above remain.
        try {
            if (xmlWriter.source.isCharacteristic(node)) {
                this.type = xmlWriter.source.getType(node);
                this.hasDesc = xmlWriter.source.hasDesc(node);
                this.hasDescAttr = xmlWriter.source.hasDescAttr(node);
                if (this.hasDesc || this.hasDescAttr) {
                    // Whichever of the two flags is set, the text always comes from the node's
                    // attribute named desc.
                    this.desc = node.getAttributes().getNamedItem("desc").getNodeValue();
                }
                this.leaf = xmlWriter.source.isLeaf(node);
                this.defaultValue = xmlWriter.source.getDefaultValue(node);
                this.value = xmlWriter.source.getValue(node);
                String nodeString = XmlDocument.nodeToString(node);
                if (XmlWriter.debugEnabled) {
                    Log.d("XmlParser", "CharacteristicObject: nodeString: " + nodeString);
                }
                // A self-closing element has '/' just before its first '>'. For <characteristic
                // type="A"/> that character is '/', so endTag becomes true; for <characteristic
                // type="A"> it is '"', so endTag stays false. If there were no '>', indexOf would
                // give -1, charAt(-2) would throw and the catch would end parsing.
                if (nodeString.charAt(nodeString.indexOf(">") - 1) == '/') {
                    this.endTag = true;
                } else {
                    this.endTag = false;
                }
                if (XmlWriter.debugEnabled) {
                    Log.d("XmlParser", "CharacteristicObject: endTag: " + this.endTag);
                }
                // The lists are created only here, after the flags have been read, so that
                // addAttribute and addChild below can count them.
                this.childElements = new ArrayList<>();
                this.attributes = new ArrayList<>();
                // Children are visited in document order and each is added at once, which gives
                // them ascending indices. Nodes that are neither attributes nor characteristics
                // are skipped and take no index. The recursive constructor call builds the whole
                // subtree.
                Node n = xmlWriter.source.firstChild(node);
                while (n != null) {
                    if (xmlWriter.source.isAttribute(n)) {
                        addAttribute(new XmlAttribute(xmlWriter, n));
                    } else if (xmlWriter.source.isCharacteristic(n)) {
                        addChild(new XmlCharacteristic(xmlWriter, n));
                    }
                    n = xmlWriter.source.nextChild(n);
                }
            }
        } catch (Exception ex) {
            // Any failure leaves the object partly filled, and the exception is logged only when
            // debugEnabled is set.
            if (XmlWriter.debugEnabled) {
                Log.d("XmlParser", "CharacteristicObject: Exception: " + ex);
            }
            ex.getMessage();
        }
    }

    /**
     * Number of indexed nodes so far, which is also the next free index. It throws if the lists
     * were never created.
     */
    private int countNodes() {
        return this.attributes.size() + this.childElements.size();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Returns null on any exception. When param equals this type exactly (case-sensitive, and
     * never for a null param), dataVal takes the place of the stored desc in the opening tag, and
     * the same param and dataVal pass down to every child. The first branch that matches picks the
     * opening form, and bFormCharOpen records whether the generic charOpen was used.
     */
    public String toXml(String param, String dataVal) {
        String result = null;
        try {
            StringBuilder relativeTree = new StringBuilder();
            boolean bFormCharOpen;
            if (this.type.equals(param) && !this.leaf) {
                relativeTree.append(XmlDocument.descCharOpen(this.type, this.value, dataVal));
                bFormCharOpen = false;
            } else if (this.hasDesc && !this.leaf && !this.hasDescAttr) {
                relativeTree.append(XmlDocument.descCharOpen(this.type, this.value, this.desc));
                bFormCharOpen = false;
            } else if (this.type.equals(param) && this.leaf) {
                if (this.endTag) {
                    relativeTree.append(XmlDocument.descAttrSelfClosed(this.type, dataVal));
                } else {
                    relativeTree.append(XmlDocument.descAttrOpen(this.type, dataVal));
                }
                bFormCharOpen = false;
            } else if (!this.hasDesc && !this.leaf && this.hasDescAttr) {
                if (this.endTag) {
                    relativeTree.append(XmlDocument.descAttrSelfClosed(this.type, this.desc));
                } else {
                    relativeTree.append(XmlDocument.descAttrOpen(this.type, this.desc));
                }
                bFormCharOpen = false;
            } else if (this.leaf && !this.hasDesc && !this.hasDescAttr && this.endTag) {
                if (this.defaultValue == null) {
                    relativeTree.append(XmlDocument.leafSelfClosed(this.type));
                } else {
                    relativeTree.append(XmlDocument.leafSelfClosed(this.type, this.defaultValue));
                }
                return relativeTree.toString();
            } else if (this.leaf && !this.hasDesc && !this.hasDescAttr && !this.endTag) {
                if (this.defaultValue == null) {
                    relativeTree.append(XmlDocument.leafOpen(this.type));
                } else {
                    relativeTree.append(XmlDocument.leafOpen(this.type, this.defaultValue));
                }
                bFormCharOpen = false;
            } else {
                if (this.value == null) {
                    relativeTree.append(XmlDocument.charOpen(this.type));
                } else {
                    relativeTree.append(XmlDocument.charOpen(this.type, this.value));
                }
                if (XmlWriter.debugEnabled) {
                    Log.d("XmlParser", "ToXML: bFormCharOpen=" + true);
                }
                bFormCharOpen = true;
            }
            // Attributes and child characteristics are emitted in their original document order
            int nodesCount = countNodes();
            // For each index from 0 to count-1, the attributes are searched first and then the
            // children. With an attribute, a child and another attribute, indices 0, 1 and 2 come
            // out in that order. Each step scans the lists, so the replay is quadratic in the
            // number of nodes.
            for (int aCount = 0; aCount < nodesCount; aCount++) {
                boolean found = false;
                for (int i = 0; i < this.attributes.size(); i++) {
                    XmlAttribute attr = this.attributes.get(i);
                    if (attr.index != aCount) {
                        continue;
                    }
                    // Plain, extended and alternate forms each have their own writer on
                    // XmlAttribute. An attribute that reports both special forms is written in
                    // extended form.
                    if (!attr.usesAltForm() && !attr.usesExtForm()) {
                        relativeTree.append(attr.toXml());
                    } else if (attr.usesExtForm()) {
                        relativeTree.append(attr.toExtXml());
                    } else {
                        relativeTree.append(attr.toAltXml());
                    }
                    found = true;
                    break;
                }
                // A child is looked up only when no attribute holds this index.
                if (!found) {
                    for (int i = 0; i < this.childElements.size(); i++) {
                        XmlCharacteristic child = this.childElements.get(i);
                        if (child.index == aCount) {
                            relativeTree.append(child.toXml(param, dataVal));
                            break;
                        }
                    }
                }
            }
            if (XmlWriter.debugEnabled) {
                Log.d("XmlParser", "ToXML: append formCharClose: builder.toString()=" + relativeTree.toString());
            }
            // This closing chain is evaluated separately from the opening one and must stay in
            // step with it. descCharClose pairs with either descCharOpen branch, descAttrClose
            // with an open desc-attribute tag, leafClose with leafOpen, and charClose with
            // charOpen whether or not the tag was self-closing. For a plain self-closing
            // <characteristic type="A"/>, the first four tests fail because endTag is true and no
            // flags are set. The last test then adds charClose, because charOpen was used.
            if ((this.type.equals(param) || this.hasDesc && !this.hasDescAttr) && !this.leaf) {
                relativeTree.append(XmlDocument.descCharClose());
            } else if ((this.type.equals(param) || this.hasDescAttr) && !this.hasDesc && !this.endTag) {
                relativeTree.append(XmlDocument.descAttrClose());
            } else if (this.leaf && !this.hasDesc && !this.endTag && !this.hasDescAttr) {
                relativeTree.append(XmlDocument.leafClose());
            } else if (!this.endTag) {
                relativeTree.append(XmlDocument.charClose());
            } else if (bFormCharOpen && this.endTag) {
                relativeTree.append(XmlDocument.charClose());
                if (XmlWriter.debugEnabled) {
                    Log.d("XmlParser", "ToXML: append formCharClose: bFormCharOpen=" + bFormCharOpen);
                }
            }
            return relativeTree.toString();
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Works like toXml but with no type match, so the opening tag follows only the node's own
     * flags. Every plain-form attribute gets parmName, parmValue and dataVal, and every descendant
     * is written through this same method. Returns null on any exception.
     */
    public String toXmlWithValues(String parmName, String parmValue, String dataVal) {
        String result = null;
        try {
            StringBuilder relativeTree = new StringBuilder();
            if (this.hasDesc && !this.leaf && !this.hasDescAttr) {
                relativeTree.append(XmlDocument.descCharOpen(this.type, this.value, this.desc));
            } else if (!this.hasDesc && !this.leaf && this.hasDescAttr) {
                if (this.endTag) {
                    relativeTree.append(XmlDocument.descAttrSelfClosed(this.type, this.desc));
                } else {
                    relativeTree.append(XmlDocument.descAttrOpen(this.type, this.desc));
                }
            } else if (this.leaf && !this.hasDesc && !this.hasDescAttr && this.endTag) {
                if (this.defaultValue == null) {
                    relativeTree.append(XmlDocument.leafSelfClosed(this.type));
                } else {
                    relativeTree.append(XmlDocument.leafSelfClosed(this.type, this.defaultValue));
                }
                return relativeTree.toString();
            } else if (!this.leaf || this.hasDesc || this.hasDescAttr || this.endTag) {
                if (!this.hasDescAttr) {
                    if (this.value == null) {
                        relativeTree.append(XmlDocument.charOpen(this.type));
                    } else {
                        relativeTree.append(XmlDocument.charOpen(this.type, this.value));
                    }
                }
            } else if (this.defaultValue == null) {
                relativeTree.append(XmlDocument.leafOpen(this.type));
            } else {
                relativeTree.append(XmlDocument.leafOpen(this.type, this.defaultValue));
            }
            int nodesCount = countNodes();
            for (int aCount = 0; aCount < nodesCount; aCount++) {
                boolean found = false;
                for (int i = 0; i < this.attributes.size(); i++) {
                    XmlAttribute attr = this.attributes.get(i);
                    if (attr.index != aCount) {
                        continue;
                    }
                    if (!attr.usesAltForm() && !attr.usesExtForm()) {
                        // Only plain-form attributes receive parmName, parmValue and dataVal.
                        // Alternate and extended forms are copied unchanged.
                        relativeTree.append(attr.toXmlWithValues(parmName, parmValue, dataVal));
                    } else if (attr.usesExtForm()) {
                        relativeTree.append(attr.toExtXml());
                    } else {
                        relativeTree.append(attr.toAltXml());
                    }
                    found = true;
                    break;
                }
                if (!found) {
                    for (int i = 0; i < this.childElements.size(); i++) {
                        XmlCharacteristic child = this.childElements.get(i);
                        if (child.index == aCount) {
                            relativeTree.append(child.toXmlWithValues(parmName, parmValue, dataVal));
                            break;
                        }
                    }
                }
            }
            // A plain characteristic always gets charClose, self-closing or not, and one opened
            // with descCharOpen always gets descCharClose. Among the other flagged ones,
            // self-closing nodes and combinations not listed below get no closing tag.
            if (this.hasDesc || this.leaf || this.hasDescAttr) {
                if (this.hasDesc && !this.leaf && !this.hasDescAttr) {
                    relativeTree.append(XmlDocument.descCharClose());
                } else if (this.leaf && !this.hasDesc && !this.hasDescAttr && !this.endTag) {
                    relativeTree.append(XmlDocument.leafClose());
                } else if (!this.leaf && !this.hasDesc && this.hasDescAttr && !this.endTag) {
                    relativeTree.append(XmlDocument.descAttrClose());
                }
            } else {
                relativeTree.append(XmlDocument.charClose());
            }
            return relativeTree.toString();
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Called by the parent's addChild. The index has meaning only among that parent's attributes
     * and children.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The index is taken before the add, so it equals the number of nodes already held; a child
     * added after two attributes gets 2. Failures, such as the lists not existing, are swallowed
     * and the child is not added.
     */
    public void addChild(XmlCharacteristic child) {
        try {
            child.setIndex(countNodes());
            this.childElements.add(child);
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Draws from the same count as addChild, so an attribute and a child never share an index.
     */
    public void addAttribute(XmlAttribute attr) {
        try {
            attr.setIndex(countNodes());
            this.attributes.add(attr);
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Replaces the value read from the source. The next serialization writes it into the
     * opening-tag forms that take a value.
     */
    public void setValue(String newValue) {
        this.value = newValue;
    }

    /**
     * Produces one standalone document string for each direct child, each wrapped in docOpen and
     * docClose. This node's own attributes are not included. With no children the result is an
     * empty array, and on an exception it is null.
     */
    public String[] toXmlValues(String param, String dataVal) {
        String[] values = null;
        try {
            StringBuilder sb = new StringBuilder();
            ArrayList<String> nodeList = new ArrayList<>();
            for (int i = 0; i < this.childElements.size(); i++) {
                sb.append(XmlDocument.docOpen());
                sb.append(this.childElements.get(i).toXml(param, dataVal));
                sb.append(XmlDocument.docClose());
                nodeList.add(sb.toString());
                // Clears the builder so that each entry holds one child only.
                sb.setLength(0);
            }
            values = nodeList.toArray(new String[nodeList.size()]);
        } catch (Exception e) {
        }
        return values;
    }

    /**
     * Debug dump: one "Char: Type=" header, one prefixed line for each attribute, then each
     * child's own dump appended after the same prefix. Returns null on an exception.
     */
    @Override
    public String toString() {
        String result = null;
        int i = 0;
        try {
            StringBuilder builder = new StringBuilder();
            String nodes = "Char: Type=" + this.type;
            builder.append(nodes + "\n\n");
            for (int j = 0; j < this.attributes.size(); j++) {
                builder.append(nodes + "; " + this.attributes.get(j).toString());
                builder.append("\n");
                builder.append("\n");
            }
            while (i < this.childElements.size()) {
                builder.append(nodes + "; " + this.childElements.get(i).toString());
                i++;
            }
            return builder.toString();
        } catch (Exception e) {
            return result;
        }
    }
}
