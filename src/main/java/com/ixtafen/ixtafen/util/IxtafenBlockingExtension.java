/*
 * Carries one string, a device value, as a custom XMPP packet extension for Smack, in an element
 * named blocking. toXML writes the value escaped inside that element with its custom namespace,
 * and the nested Provider reads it back from an incoming packet.
 */
package com.ixtafen.ixtafen.util;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IxtafenBlockingExtension implements PacketExtension {

    public String device;

    public IxtafenBlockingExtension(String device) {
        this.device = device;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            IxtafenBlockingExtension blocking = new IxtafenBlockingExtension("");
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
                        if ("blocking".equals(name)) {
                            blocking.setDevice(value);
                        }
                        done = "blocking".equals(name);
                        break;
                }
            }
            return blocking;
        }
    }

    @Override
    public String getElementName() {
        return "blocking";
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/custom/blocking";
    }

    @Override
    public String toXML() {
        // The device value is XML-escaped so that characters such as < or & cannot break the
        // element.
        return "<blocking xmlns=\"" + getNamespace() + "\">" + StringUtils.escapeForXML(this.device) + "</blocking>";
    }
}
