// Stand-in for Smack's XEP-0184 org.jivesoftware.smackx.receipts.ReceiptReceivedListener
// (not in Smack 3.2.1).
package org.jivesoftware.smackx.receipts;

public interface ReceiptReceivedListener {

    void onReceiptReceived(String fromJid, String toJid, String receiptId);
}
