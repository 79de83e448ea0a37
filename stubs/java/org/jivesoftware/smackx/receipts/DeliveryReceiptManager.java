// Stand-in for Smack's XEP-0184 org.jivesoftware.smackx.receipts.DeliveryReceiptManager (not in
// Smack 3.2.1): a small working replacement. Requests are <request xmlns='urn:xmpp:receipts'/>,
// receipts <received xmlns='urn:xmpp:receipts' id='...'/>.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class DeliveryReceiptManager implements PacketListener {

    private static final String NAMESPACE = "urn:xmpp:receipts";

    private static final Map<Connection, DeliveryReceiptManager> instances = new WeakHashMap<>();

    static {
        // The providers are registered here when the class loads, while Smack registers them
        // through its smack.providers file. A request or received element that arrives before this
        // class is first used is therefore not parsed into a Receipt.
        ProviderManager.getInstance().addExtensionProvider("request", NAMESPACE, new Provider());
        ProviderManager.getInstance().addExtensionProvider("received", NAMESPACE, new Provider());
    }

    private final Connection connection;
    private volatile boolean autoReceipts;
    private final Set<ReceiptReceivedListener> listeners = new CopyOnWriteArraySet<>();

    private DeliveryReceiptManager(Connection connection) {
        this.connection = connection;
        // Unlike Smack's manager, this one adds no urn:xmpp:receipts feature to service discovery,
        // so peers that query disco#info do not see receipt support.
        connection.addPacketListener(this, new PacketExtensionFilter(NAMESPACE));
    }

    public static synchronized DeliveryReceiptManager getInstanceFor(Connection connection) {
        DeliveryReceiptManager manager = instances.get(connection);
        if (manager == null) {
            manager = new DeliveryReceiptManager(connection);
            instances.put(connection, manager);
        }
        return manager;
    }

    public static void addDeliveryReceiptRequest(Message message) {
        message.addExtension(new Receipt("request", null));
    }

    public void enableAutoReceipts() {
        autoReceipts = true;
    }

    public void addReceiptReceivedListener(ReceiptReceivedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void processPacket(Packet packet) {
        Receipt received = (Receipt) packet.getExtension("received", NAMESPACE);
        if (received != null) {
            for (ReceiptReceivedListener listener : listeners) {
                listener.onReceiptReceived(packet.getFrom(), packet.getTo(), received.id);
            }
        }
        // XEP-0184: error messages are not acknowledged.
        if (autoReceipts && packet.getExtension("request", NAMESPACE) != null && packet.getError() == null) {
            Message ack = new Message(packet.getFrom(), Message.Type.normal);
            ack.addExtension(new Receipt("received", packet.getPacketID()));
            connection.sendPacket(ack);
        }
    }

    static class Receipt implements PacketExtension {

        final String elementName;
        final String id;

        Receipt(String elementName, String id) {
            this.elementName = elementName;
            this.id = id;
        }

        @Override
        public String getElementName() {
            return elementName;
        }

        @Override
        public String getNamespace() {
            return NAMESPACE;
        }

        @Override
        public String toXML() {
            return "<" + elementName + " xmlns=\"" + NAMESPACE + "\""
                    + (id == null ? "" : " id=\"" + StringUtils.escapeForXML(id) + "\"") + "/>";
        }
    }

    static class Provider implements PacketExtensionProvider {

        /** Reads the id attribute and leaves the parser on the element's end tag. */
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            Receipt receipt = new Receipt(parser.getName(), parser.getAttributeValue("", "id"));
            while (parser.next() != XmlPullParser.END_TAG || !receipt.elementName.equals(parser.getName())) {
            }
            return receipt;
        }
    }
}
