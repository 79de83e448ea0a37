/*
 * Carries a mutual value as a string in a NewFriendMutual element, which is a custom Smack packet
 * extension. The value is never converted to a number here. toXML escapes the string into the
 * element, and the nested Provider parses that element from incoming packets back into an
 * instance.
 */
package com.ixtafen.ixtafen.util;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IxtafenNewFriendMutualCountExtension implements PacketExtension {

    public String mutual;

    public IxtafenNewFriendMutualCountExtension(String mutual) {
        this.mutual = mutual;
    }

    public String getMutualCount() {
        return mutual;
    }

    public void setMutualCount(String mutual) {
        this.mutual = mutual;
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            IxtafenNewFriendMutualCountExtension newFriendMutualExtension = new IxtafenNewFriendMutualCountExtension("");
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
                        if ("NewFriendMutual".equals(name)) {
                            newFriendMutualExtension.setMutualCount(value);
                        }
                        done = "NewFriendMutual".equals(name);
                        break;
                }
            }
            return newFriendMutualExtension;
        }
    }

    @Override
    public String getElementName() {
        return "NewFriendMutual";
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/custom/newFriendMutual";
    }

    @Override
    public String toXML() {
        // The stored string is XML-escaped inside the element, so it is written exactly as held,
        // including any non-numeric text.
        return "<NewFriendMutual xmlns=\"" + getNamespace() + "\">" + StringUtils.escapeForXML(this.mutual) + "</NewFriendMutual>";
    }
}
