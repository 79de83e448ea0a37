/*
 * Packages an owner string as a custom Smack extension inside an owner element, with its own
 * namespace. Outgoing packets use toXML, which escapes the value into the element. Incoming
 * packets go through the nested Provider, which turns the element's text back into an instance.
 */
package com.ixtafen.ixtafen.util;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IxtafenOwnerExtension implements PacketExtension {

    public String owner;

    public IxtafenOwnerExtension(String owner) {
        this.owner = owner;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            IxtafenOwnerExtension owner = new IxtafenOwnerExtension("");
            boolean done = false;
            String value = "";
            while (!done) {
                int eventType = parser.next();
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.TEXT:
                        value = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if ("owner".equals(name)) {
                            owner.setOwner(value);
                        }
                        done = "owner".equals(name);
                        break;
                }
            }
            return owner;
        }
    }

    @Override
    public String getElementName() {
        return "owner";
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/custom/owner";
    }

    @Override
    public String toXML() {
        // The owner value is escaped for XML before it is placed inside the element.
        return "<owner xmlns=\"" + getNamespace() + "\">" + StringUtils.escapeForXML(this.owner) + "</owner>";
    }
}
