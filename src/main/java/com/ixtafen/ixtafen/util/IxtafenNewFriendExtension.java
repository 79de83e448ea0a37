/*
 * Represents a single friend string carried in a NewFriend element within its own namespace in
 * Smack packets. Sending uses toXML, which escapes the value into that element, while receiving
 * goes through the nested Provider, which turns the element's text back into an instance.
 */
package com.ixtafen.ixtafen.util;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IxtafenNewFriendExtension implements PacketExtension {

    public String friend;

    public IxtafenNewFriendExtension(String friend) {
        this.friend = friend;
    }

    public String getFriend() {
        return friend;
    }

    public void setFriend(String friend) {
        this.friend = friend;
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            IxtafenNewFriendExtension newFriendExtension = new IxtafenNewFriendExtension("");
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
                        if ("NewFriend".equals(name)) {
                            newFriendExtension.setFriend(value);
                        }
                        done = "NewFriend".equals(name);
                        break;
                }
            }
            return newFriendExtension;
        }
    }

    @Override
    public String getElementName() {
        return "NewFriend";
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/custom/newFriend";
    }

    @Override
    public String toXML() {
        // The friend string is escaped for XML before it goes inside the element.
        return "<NewFriend xmlns=\"" + getNamespace() + "\">" + StringUtils.escapeForXML(this.friend) + "</NewFriend>";
    }
}
