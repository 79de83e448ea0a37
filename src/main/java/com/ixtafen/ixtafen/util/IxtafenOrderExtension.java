/*
 * Puts one order string into Smack packets as an order element with a custom namespace. toXML
 * writes the escaped value into that element. The nested Provider reads the element's text back on
 * receipt, so its element name and getElementName must stay equal.
 */
package com.ixtafen.ixtafen.util;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IxtafenOrderExtension implements PacketExtension {

    public String order;

    public IxtafenOrderExtension(String order) {
        this.order = order;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            IxtafenOrderExtension order = new IxtafenOrderExtension("");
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
                        if ("order".equals(name)) {
                            order.setOrder(value);
                        }
                        done = "order".equals(name);
                        break;
                }
            }
            return order;
        }
    }

    @Override
    public String getElementName() {
        return "order";
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/custom/order";
    }

    @Override
    public String toXML() {
        // The order value is escaped for XML before it goes between the tags.
        return "<order xmlns=\"" + getNamespace() + "\">" + StringUtils.escapeForXML(this.order) + "</order>";
    }
}
