/*
 * Snapshot of one parm element that can be written back as a plain parm, a parm-query or a
 * parm-error. All three shapes go through XmlDocument.tag, which drops any attribute whose value
 * is null. The two flags only record which element the node was, and callers choose which writer
 * to call.
 */
package com.symbol.xml;

import org.w3c.dom.Node;

/**
 * In-memory copy of one parm node: a plain parm, a parm-query (the alternate form) or a
 * parm-error (the extended form).
 */
public class XmlAttribute {
    /**
     * Stays 0 until setIndex is called, and is read only by toString.
     */
    int index;
    private String name;
    private String value;
    private String desc;
    private boolean altForm;
    private boolean extForm;

    /**
     * Name and value come through xmlWriter.source, and desc straight from the node; an attribute
     * the node lacks is kept as null, so no empty attribute is written for it later.
     */
    public XmlAttribute(XmlWriter xmlWriter, Node node) {
        this.index = 0;
        this.name = xmlWriter.source.getAttributeName(node);
        this.value = xmlWriter.source.getAttributeValue(node);
        this.desc = XmlDocument.attr(node, "desc");
        this.altForm = XmlDocument.isElement(node, XmlDocument.PARM_QUERY);
        this.extForm = XmlDocument.isElement(node, XmlDocument.PARM_ERROR);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean usesAltForm() {
        return this.altForm;
    }

    public boolean usesExtForm() {
        return this.extForm;
    }

    public String toXml() {
        return XmlDocument.tag(XmlDocument.PARM, new String[] {"name", this.name, "value", this.value}, true);
    }

    public String toAltXml() {
        return XmlDocument.tag(XmlDocument.PARM_QUERY, new String[] {"name", this.name}, true);
    }

    public String toExtXml() {
        return extXml(this.value, this.desc);
    }

    /**
     * The parm whose name equals parmName, ignoring case, is written as a parm-error with parmValue
     * as its value and dataVal as its desc; any other is written unchanged.
     */
    public String toXmlWithValues(String parmName, String parmValue, String dataVal) {
        // A parm without a name never matches, and a null parmName matches nothing because
        // equalsIgnoreCase gives false for null.
        if (this.name != null && this.name.equalsIgnoreCase(parmName)) {
            return extXml(parmValue, dataVal);
        }
        return toXml();
    }

    private String extXml(String value, String desc) {
        return XmlDocument.tag(XmlDocument.PARM_ERROR, new String[] {"name", this.name, "value", value, "desc", desc}, true);
    }

    @Override
    public String toString() {
        return "Parm: Name=" + this.name + "; Value=" + this.value + "; Desc=" + this.desc + "; Index=" + this.index;
    }
}
