/*
 * Wraps one image string as a custom Smack packet extension, serialized as an image element in its
 * own namespace. toXML builds that element around the escaped value, and the nested Provider
 * rebuilds an instance from incoming XML, so both sides must use the same element name.
 */
package com.ixtafen.ixtafen.util;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IxtafenImageAttachmentExtension implements PacketExtension {

    public String image;

    public IxtafenImageAttachmentExtension(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            IxtafenImageAttachmentExtension imageAttachment = new IxtafenImageAttachmentExtension("");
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
                        if ("image".equals(name)) {
                            imageAttachment.setImage(value);
                        }
                        done = "image".equals(name);
                        break;
                }
            }
            return imageAttachment;
        }
    }

    @Override
    public String getElementName() {
        return "image";
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/custom/image";
    }

    @Override
    public String toXML() {
        // The image value is XML-escaped before it goes between the tags.
        return "<image xmlns=\"" + getNamespace() + "\">" + StringUtils.escapeForXML(this.image) + "</image>";
    }
}
