/*
 * Sends and receives a shared-info string in a SharedInfo element, which is a custom Smack packet
 * extension with its own namespace. toXML escapes the value into that element, and the nested
 * Provider reads the text back from incoming XML. The element name is case-sensitive and appears
 * both in the provider and in getElementName.
 */
package com.ixtafen.ixtafen.util;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IxtafenSharedInfoExtension implements PacketExtension {

    public String sharedInfo;

    public IxtafenSharedInfoExtension(String info) {
        this.sharedInfo = info;
    }

    public String getSharedInfo() {
        return sharedInfo;
    }

    public void setSharedInfo(String sharedInfo) {
        this.sharedInfo = sharedInfo;
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            IxtafenSharedInfoExtension sharedInfoExtension = new IxtafenSharedInfoExtension("");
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
                        if ("SharedInfo".equals(name)) {
                            sharedInfoExtension.setSharedInfo(value);
                        }
                        done = "SharedInfo".equals(name);
                        break;
                }
            }
            return sharedInfoExtension;
        }
    }

    @Override
    public String getElementName() {
        return "SharedInfo";
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/custom/sharedInfo";
    }

    @Override
    public String toXML() {
        // The shared info is XML-escaped before it is placed between the tags.
        return "<SharedInfo xmlns=\"" + getNamespace() + "\">" + StringUtils.escapeForXML(this.sharedInfo) + "</SharedInfo>";
    }
}
