/*
 * Checks XmlUtils against exact text. updateValue must turn the named characteristic into a
 * characteristic-error with the given desc. setAttribute with a name that no parm has must leave
 * every form of element, and every escape, as it was.
 */
package com.symbol.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XmlUtilsTest {
    private static final String REQUEST = "<wap-provisioningdoc><characteristic type=\"CertMgr\" version=\"4.2\">"
            + "<parm name=\"CertAction\" value=\"1\"/><characteristic type=\"CertDetails\"><parm name=\"CertAlias\" value=\"a\"/>"
            + "</characteristic></characteristic></wap-provisioningdoc>";

    @Test
    public void updateValueMarksTheNamedCharacteristicAsAnError() {
        // Only the outer CertMgr characteristic and its closing tag change; CertDetails stays a
        // characteristic.
        assertEquals(REQUEST.replace("<characteristic type=\"CertMgr\" version=\"4.2\">",
                "<characteristic-error type=\"CertMgr\" version=\"4.2\" desc=\"msg\">")
                .replace("</characteristic></wap", "</characteristic-error></wap"),
                XmlUtils.updateValue(new XmlDocument(REQUEST), "CertMgr", "msg"));
        // A self-closed query becomes a self-closed error and, having no version, gains none.
        assertEquals("<wap-provisioningdoc><characteristic-error type=\"CertMgr\" desc=\"msg\"/></wap-provisioningdoc>",
                XmlUtils.updateValue(new XmlDocument("<wap-provisioningdoc><characteristic-query type=\"CertMgr\"/></wap-provisioningdoc>"),
                        "CertMgr", "msg"));
        // An existing self-closed error gets the new desc in place of the old one and is written
        // with an explicit closing tag.
        assertEquals("<wap-provisioningdoc><characteristic-error type=\"CertMgr\" desc=\"msg\"></characteristic-error></wap-provisioningdoc>",
                XmlUtils.updateValue(new XmlDocument("<wap-provisioningdoc><characteristic-error type=\"CertMgr\" desc=\"old\"/></wap-provisioningdoc>"),
                        "CertMgr", "msg"));
    }

    @Test
    public void everyFormIsWrittenBackUnchanged() {
        String doc = "<wap-provisioningdoc>"
                + "<characteristic type=\"A\"><parm name=\"p\" value=\"line1&#10;&lt;line2&gt; &amp; &quot;\"/>"
                + "<parm-query name=\"q\"/><parm-error name=\"e\" value=\"v\" desc=\"d\"/>"
                + "<characteristic type=\"B\" version=\"1.0\"><characteristic-query type=\"C\"/></characteristic>"
                + "<characteristic-query type=\"D\" version=\"2\"><parm-query name=\"r\"/></characteristic-query>"
                + "<characteristic-query type=\"E\" version=\"3\"/></characteristic>"
                + "<characteristic-error type=\"F\" version=\"4\" desc=\"x\"><parm name=\"p\" value=\"1\"/></characteristic-error>"
                + "<characteristic-error type=\"G\" desc=\"y\"><parm name=\"p\" value=\"2\"/></characteristic-error>"
                + "<characteristic-error type=\"H\" desc=\"z\"/><characteristic type=\"I\"></characteristic>"
                + "</wap-provisioningdoc>";
        assertEquals(doc, XmlUtils.setAttribute(new XmlDocument(doc), "none", "5").toString());
    }
}
