/*
 * Runs as an Android service that owns one Smack XMPP connection, keeps it logged in for the
 * current user, and turns traffic into local database writes and listener callbacks.
 * onStartCommand or an EventBus event calls initializeXMPP, which builds the connection, starts a
 * web-service account check, and runs ConnectionThread to connect, log in, register extension
 * providers and attach the packet, roster, receipt and connection listeners. Incoming chat, error,
 * presence and receipt packets are decoded and stored through DatabaseAdapter, then reported to
 * the single bound listener as an action string plus a string map. Outgoing text goes through
 * sendMessage, which stores a row, Base64-encodes the body and sends it only while authenticated;
 * sendPendingPackets resends stored rows after each connect. State is shared across the main
 * thread, Smack listener threads and background tasks through xmppConnection, thread, listener and
 * the AppState singleton.
 */
package com.ixtafen.ixtafen.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.IntentCompat;
import android.util.Base64;
import android.util.Log;

import com.ixtafen.ixtafen.GcmIntentService;
import com.ixtafen.ixtafen.IncorrectDateActivity;
import com.ixtafen.ixtafen.MainActivity;
import com.ixtafen.ixtafen.db.DatabaseAdapter;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONException;
import org.json.JSONObject;

public class IxtafenXMPPCore extends Service implements
        ConnectionListener, ConnectionCreationListener,
        PacketListener, RosterListener, ReceiptReceivedListener {

    /**
     * Null means no connection exists; initializeXMPP builds a new one only in that case, and the
     * logout paths and disconnectInBackground reset it to null. It is volatile because the main
     * thread, the ConnectionThread background thread and Smack's listener threads all read and
     * replace it.
     */
    public volatile XMPPConnection xmppConnection = null;
    /**
     * Holds the most recent connect task; initializeXMPP cancels any previous one before starting
     * a new one, and activityClosed and onDestroy cancel it as well.
     */
    public ConnectionThread thread;

    /**
     * One callback carries every event: action is one of the XMPP_CORE_EVENT_* strings, and data
     * is null for connected, disconnected and sent events.
     */
    public interface IxtafenXMPPCoreListener {
        public void XMPPCoreReceivedAction(String action, HashMap<String, String> data);
    }

    /**
     * Only one listener is kept, normally set by a client holding the LocalBinder; it is invoked
     * directly on whichever thread produced the event, including background and Smack threads, so
     * it must not assume the main thread.
     */
    public IxtafenXMPPCoreListener listener = null;

    /**
     * Data maps per event: presence carries "from" and "type" ("1" available, "0" otherwise),
     * chatstate carries "thread_id" and "state", read carries "from", and message carries the
     * message_* keys plus thread_id.
     */
    public static String XMPP_CORE_EVENT_PRESENCE = "presense";
    public static String XMPP_CORE_EVENT_MESSAGE = "message";
    public static String XMPP_CORE_EVENT_MESSAGE_SENT = "sent";
    public static String XMPP_CORE_EVENT_MESSAGE_READ = "read";
    public static String XMPP_CORE_EVENT_CHAT_STATE = "chatstate";
    public static String XMPP_CORE_EVENT_CONNECTED = "connected";
    public static String XMPP_CORE_EVENT_DISCONNECTED = "disconnected";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing connects until contacts_created is set; START_NOT_STICKY means the system does
        // not recreate the service on its own after killing it.
        if (AppState.getAppState().contacts_created)
            initializeXMPP(getApplicationContext());
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration makes the onEvent methods receive ContactsSyncEvent and
        // ActivityClosedEvent; onDestroy unregisters it so the bus does not keep a destroyed
        // service.
        EventBus.getDefault().register(this);
        heartBeat = new Timer();
        // The heartbeat first fires after 15 s and then every 15 s on the Timer's own thread for
        // as long as the service lives.
        heartBeat.scheduleAtFixedRate(new HeartBeatTimerTask(), 15000, 15000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder, so in-process clients share one service
        // instance.
        return mBinder;
    }

    /**
     * Hands bound clients a direct reference to the service, which only works for clients in the
     * same process.
     */
    public class LocalBinder extends Binder {
        public IxtafenXMPPCore getService() {
            return IxtafenXMPPCore.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * With no connection it builds one and starts both the account check and the connect task;
     * with an existing connection it only re-announces available presence, and does nothing at all
     * if that connection is not authenticated.
     */
    public void initializeXMPP(Context cxt) {
        Log.d("Hi", "IxtaFen point 0");
        if (xmppConnection == null) {
            SmackAndroid.init(cxt);
            // Host and service name are both AppState.xmppDomain on port 30000; because TLS is
            // required, a server that does not offer it makes connect() throw inside
            // ConnectionThread, where the exception is only printed.
            AndroidConnectionConfiguration connConfig = new AndroidConnectionConfiguration(AppState.xmppDomain, 30000, AppState.xmppDomain);
            connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            connConfig.setSASLAuthenticationEnabled(true);
            // Index 0 puts DIGEST-MD5 first in the SASL preference order.
            SASLAuthentication.supportSASLMechanism("DIGEST-MD5", 0);
            xmppConnection = new XMPPConnection(connConfig);
            // DEBUG_ENABLED is static in Smack, so it affects every XMPPConnection created after
            // this point.
            XMPPConnection.DEBUG_ENABLED = true;

            Log.d("Hi", "Ixtafen Point 1");
            WebServiceSocket connection = new WebServiceSocket();
            List<NameValuePair> data = new ArrayList<>();
            data.add(new BasicNameValuePair("user_jid", AppState.getAppState().user_jid));
            // Posts user_jid to web-service endpoint 8; the reply is handled by the listener
            // attached below.
            connection.fetch(8, data);
            connection.setWebServiceCommunicatorListener(new WebServiceSocketListener() {
                @Override
                public void onConnectionDone(int endPoint, String response) {
                    try {
                        // The reply must contain sms_credits, current_date and device as strings;
                        // a missing key throws JSONException, which the catch below prints, and
                        // the remaining checks are skipped.
                        JSONObject current = new JSONObject(response);
                        AppState.getAppState().sms_credits = Integer.parseInt(
                                current.getString("sms_credits"));
                        AppState.getAppState().synchronizeSettingsToPhone(IxtafenXMPPCore.this);
                        // The server's current_date is compared as a yyyy-MM-dd string with the
                        // phone's date in GMT, so a phone clock one day off in GMT shows the
                        // incorrect-date screen even if its local time looks right.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        df.setTimeZone(TimeZone.getTimeZone("gmt"));
                        String gmtTime = df.format(new Date());
                        if (!current.getString("current_date").equalsIgnoreCase(gmtTime)) {
                            Intent intent = new Intent(IxtafenXMPPCore.this.getBaseContext(), IncorrectDateActivity.class);
                            ComponentName cn = intent.getComponent();
                            // makeRestartActivityTask clears the existing task, so the user cannot
                            // navigate back past the shown screen.
                            Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
                            IxtafenXMPPCore.this.startActivity(mainIntent);
                        } else if (!AppState.getAppState().device_id.equalsIgnoreCase(current.getString("device"))) {
                            DatabaseAdapter.logoutUser();
                            if (xmppConnection != null) {
                                xmppConnection.disconnect();
                                xmppConnection = null;
                            }
                            AppState.getAppState().logoutUser(IxtafenXMPPCore.this);
                            Intent intent = new Intent(IxtafenXMPPCore.this.getBaseContext(), MainActivity.class);
                            ComponentName cn = intent.getComponent();

                            Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
                            mainIntent.putExtra("isRedirect", true);
                            IxtafenXMPPCore.this.startActivity(mainIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // A connect task from an earlier call is cancelled first; cancel(true) interrupts its
            // thread but does not undo steps it has already finished.
            if (thread != null) {
                thread.cancel(true);
                thread = null;
            }
            thread = new ConnectionThread();
            AppState.execute(thread, cxt);
        } else {
            // An existing but unauthenticated connection is left as it is here; only Smack's
            // reconnection or a later call changes it.
            if (xmppConnection.isAuthenticated()) {
                Presence presence = new Presence(Presence.Type.available);
                xmppConnection.sendPacket(presence);
            }
        }
    }

    /**
     * Resends every pending row with its stored message_id and fixed type "6", so sendMessage
     * neither creates a new row nor notifies the listener. thread_isown "0" becomes isOwn true,
     * which sendMessage stores as "0" again and sends as owner "1". A non-numeric message_id makes
     * Long.parseLong throw out of this loop and skip the remaining rows.
     */
    public void sendPendingPackets() {
        List<HashMap<String, String>> data = DatabaseAdapter.getPendingMessagesInThread();
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> current = data.get(i);
            sendMessage(Long.parseLong(current.get("message_id")),
                    current.get("message_text"),
                    current.get("thread_jid"),
                    current.get("message_thread"),
                    "6",
                    current.get("thread_info"),
                    current.get("message_attachment"),
                    current.get("message_attachment_type"),
                    current.get("thread_isown").equalsIgnoreCase("0"),
                    current.get("message_order"));
        }
    }

    /**
     * After a contact sync, connection setup runs only while a blocking packet still has to be
     * sent; initializeXMPP then either builds the connection or just re-announces presence.
     */
    public void onEvent(IxtaFenEventBusEvents.ContactsSyncEvent event) {
        if (AppState.getAppState().send_blocking_packet)
            initializeXMPP(this);
    }

    public void onEvent(IxtaFenEventBusEvents.ActivityClosedEvent event) {
        activityClosed(event.getActivity());
    }

    /**
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one.
     * After 500 ms it checks the top task, which lets another screen of this app come to the front
     * first, so moving between screens does not disconnect.
     */
    public void activityClosed(final Context cxt) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getRunningTasks(1).get(0) is the foreground task; the connection is closed only
                // when its top activity belongs to another package.
                if (!cxt.getPackageName().equalsIgnoreCase(((ActivityManager)
                        cxt.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0)
                        .topActivity.getPackageName())) {
                    Log.d("hi", "App Disconnecting");
                    if (xmppConnection != null) {
                        if (thread != null) {
                            thread.cancel(true);
                        }
                        // Unavailable presence goes out before the close so contacts see this user
                        // go offline, and only when logged in.
                        if (xmppConnection.isAuthenticated()) {
                            Presence presence = new Presence(Presence.Type.unavailable);
                            xmppConnection.sendPacket(presence);
                        }
                        disconnectInBackground();
                    }
                }
            }
        }, 500);
    }

    /**
     * Created in onCreate and cancelled in onDestroy; the timer does not depend on the XMPP
     * connection.
     */
    public Timer heartBeat;

    /**
     * Each tick sends two heartbeat broadcasts by their action names; it neither reads nor changes
     * the connection.
     */
    private class HeartBeatTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d("hi", "Sending broadcast");
            IxtafenXMPPCore.this.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
            IxtafenXMPPCore.this.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
        }
    }

    @Override
    public void onDestroy() {
        Log.d("Hi", "Ixtafen Point 5");
        EventBus.getDefault().unregister(this);
        // Steps run in reverse of setup: the bus and timer stop first, then the static creation
        // listener added in ConnectionThread is removed so Smack stops calling a destroyed
        // service.
        heartBeat.cancel();
        XMPPConnection.removeConnectionCreationListener(this);
        if (thread != null)
            thread.cancel(true);
        disconnectInBackground();
        super.onDestroy();
    }

    /**
     * Clears the connection at once, so that a screen binding the core again starts a new one, and
     * closes the old one off the main thread.
     */
    private void disconnectInBackground() {
        // Copying the field to a local first lets the runnable close exactly this connection, even
        // if a new one is assigned to the field before the runnable runs.
        final XMPPConnection connection = xmppConnection;
        xmppConnection = null;
        if (connection != null)
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            });
    }

    /**
     * Disconnected is reported only when the current field is null or not connected, so a closing
     * notice from an older connection does not hide a newer, connected one.
     */
    @Override
    public void connectionClosed() {
        if (listener != null && (xmppConnection == null || !xmppConnection.isConnected()))
            listener.XMPPCoreReceivedAction(XMPP_CORE_EVENT_DISCONNECTED, null);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        e.printStackTrace();
        if (listener != null && (xmppConnection == null || !xmppConnection.isConnected()))
            listener.XMPPCoreReceivedAction(XMPP_CORE_EVENT_DISCONNECTED, null);
    }

    @Override
    public void reconnectingIn(int seconds) {

    }

    @Override
    public void reconnectionFailed(Exception e) {
    }

    /**
     * Pending rows are resent before presence and the connected event, so the listener sees
     * connected only after resends were handed to sendMessage.
     */
    @Override
    public void reconnectionSuccessful() {
        sendPendingPackets();
        Presence presence = new Presence(Presence.Type.available);
        xmppConnection.sendPacket(presence);
        if (listener != null) {
            listener.XMPPCoreReceivedAction(XMPP_CORE_EVENT_CONNECTED, null);
        }
    }

    @Override
    public void connectionCreated(Connection connection) {
        sendPendingPackets();
        if (listener != null) {
            listener.XMPPCoreReceivedAction(XMPP_CORE_EVENT_CONNECTED, null);
        }
    }

    @Override
    public void entriesAdded(Collection<String> entries) {

    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {

    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {

    }

    @Override
    public void presenceChanged(Presence presence) {
        String from = StringUtils.parseName(presence.getFrom());
        if (!from.equalsIgnoreCase(AppState.getAppState().user_jid)) {
            HashMap<String, String> data = new HashMap<>();
            data.put("from", from);
            if (presence.getType().equals(Presence.Type.available)) {
                AppState.getAppState().online_contacts.add(from);
                data.put("type", "1");
            } else {
                AppState.getAppState().online_contacts.remove(from);
                data.put("type", "0");
            }
            if (listener != null)
                listener.XMPPCoreReceivedAction(XMPP_CORE_EVENT_PRESENCE, data);
        }
    }

    @Override
    public void processPacket(Packet packet) {

        try {
            // The cast holds because this listener is registered with a chat-type
            // MessageTypeFilter, so only Message packets arrive here.
            Message message = (Message) packet;

            // Extensions are looked up by namespace and cast to the classes registered in
            // ConnectionThread; a packet parsed before those providers were registered may carry a
            // generic extension, making the cast throw and the packet be dropped.
            IxtafenBlockingExtension blockingExtension = (IxtafenBlockingExtension)
                    message.getExtension("http://jabber.org/protocol/custom/blocking");
            IxtafenNewFriendExtension newFriendExtension = (IxtafenNewFriendExtension)
                    message.getExtension("http://jabber.org/protocol/custom/newFriend");
            IxtafenNewFriendMutualCountExtension newFriendMutualCountExtension =
                    (IxtafenNewFriendMutualCountExtension)
                            message.getExtension("http://jabber.org/protocol/custom/newFriendMutual");
            IxtafenOrderExtension orderExtension = (IxtafenOrderExtension)
                    message.getExtension("http://jabber.org/protocol/custom/order");
            IxtafenOwnerExtension ownerExtension = (IxtafenOwnerExtension)
                    message.getExtension("http://jabber.org/protocol/custom/owner");
            IxtafenSharedInfoExtension infoExtension = (IxtafenSharedInfoExtension)
                    message.getExtension("http://jabber.org/protocol/custom/sharedInfo");
            IxtafenImageAttachmentExtension imageExtension = (IxtafenImageAttachmentExtension)
                    message.getExtension("http://jabber.org/protocol/custom/image");
            ChatStateExtension chatStateExtension = (ChatStateExtension)
                    message.getExtension("http://jabber.org/protocol/chatstates");
            // A delay element marks a message the server held back; its stamp becomes the stored
            // time, and it excludes the message from the chat-state branch below.
            DelayInformation delayInfoExtension = (DelayInformation)
                    message.getExtension("x", "jabber:x:delay");

            if (blockingExtension != null) {
                // Only a blocking message from the user's own bare address with a different device
                // id counts. For example, own "123@domain" with sender "123@domain/res" has bare
                // address "123@domain" and matches; device ids "A" versus "B" log this device out,
                // while this device's own packet, echoed back with its own id, is ignored.
                String ownAddress = AppState.getAppState().user_jid + "@" + AppState.xmppDomain;
                String blockingFrom = message.getFrom();
                boolean fromOwnAccount = blockingFrom != null &&
                        ownAddress.equalsIgnoreCase(StringUtils.parseBareAddress(blockingFrom));
                if (fromOwnAccount &&
                        !AppState.getAppState().device_id.equalsIgnoreCase(blockingExtension.getDevice())) {
                    Log.d("hi", "moving to back " + blockingExtension.getDevice() + "/" + AppState.getAppState().device_id);
                    DatabaseAdapter.logoutUser();
                    // The connection is closed on the Smack thread that delivered the packet, then
                    // the field is cleared so initializeXMPP would build a new one.
                    xmppConnection.disconnect();
                    xmppConnection = null;
                    AppState.getAppState().logoutUser(this);

                    Intent mainIntent = IntentCompat.makeRestartActivityTask(new Intent(
                            this.getBaseContext(), MainActivity.class)
                            .getComponent());
                    mainIntent.putExtra("isRedirect", true);
                    this.startActivity(mainIntent);
                }
            } else if (newFriendExtension != null) {
                // The friend's JID and mutual count from the two extensions update the stored
                // contact.
                DatabaseAdapter.updateContactWithJid(
                        newFriendExtension.getFriend(),
                        newFriendMutualCountExtension.getMutualCount());
            } else if (chatStateExtension != null && message.getError() == null && delayInfoExtension == null) {

                HashMap<String, String> data = new HashMap<>();
                data.put("thread_id", message.getThread());
                if (chatStateExtension.getElementName().equalsIgnoreCase("composing"))
                    data.put("state", "0");
                else if (chatStateExtension.getElementName().equalsIgnoreCase("paused"))
                    data.put("state", "1");

                if (listener != null)
                    listener.XMPPCoreReceivedAction(XMPP_CORE_EVENT_CHAT_STATE, data);

            } else {

                // Missing extensions fall back to order "0", an empty owner, an empty info, and no
                // attachment; attachment_type "1" marks an image.
                String from = message.getFrom();
                String threadId = message.getThread();
                String messageId = message.getPacketID();
                String order = "0";
                if (orderExtension != null)
                    order = orderExtension.getOrder();
                String isOwn = "";
                if (ownerExtension != null)
                    isOwn = ownerExtension.getOwner();
                String info = "";
                if (infoExtension != null)
                    info = infoExtension.getSharedInfo();
                String attachment_type = "", attachment = "";
                if (imageExtension != null) {
                    attachment_type = "1";
                    attachment = imageExtension.getImage();
                }
                String msg = "";
                if (message.getBody() != null) {
                    // The body is Base64 of UTF-8 text, mirroring sendMessage; a body that is not
                    // valid Base64 makes decode throw and the whole packet is dropped.
                    byte[] data = Base64.decode(message.getBody(), Base64.DEFAULT);
                    msg = new String(data, "UTF-8");
                }
                // The packet id must be numeric, which ids set by sendMessage are, and the
                // (thread, id, order) triple must not already be stored, so a message redelivered
                // by the server is stored only once.
                if (msg != null && AppState.isNumeric(messageId) &&
                        !DatabaseAdapter.messageAlreadyReceived(threadId, messageId, order)) {
                    Date msgDate;
                    if (delayInfoExtension != null)
                        msgDate = delayInfoExtension.getStamp();
                    else
                        msgDate = new Date();
                    String fromJID = StringUtils.parseName(from);
                    // Only JSON text with tilalstatus or tilalnick is a close or nickname notice.
                    JSONObject object = isJSONValid(msg) ? new JSONObject(msg) : new JSONObject();
                    if (object.has("tilalstatus") || object.has("tilalnick")) {
                        if (object.has("tilalstatus")) {
                            //TILAL SENT
                            IxtaFenSoundHelper.playBlockedSound(this);
                            long msgid = DatabaseAdapter.createMessage(
                                    msg, attachment, attachment_type,
                                    fromJID, fromJID, "" + msgDate.getTime(),
                                    "4", threadId,
                                    info, isOwn, messageId, order);
                            try {
                                DatabaseAdapter.closeThreadWith(fromJID, object.getInt("tilalreason"),
                                        object.getInt("tilalstatus"), threadId, isOwn);
                                HashMap<String, String> mdata = new HashMap<>();
                                mdata.put("message_id", "" + msgid);
                                mdata.put("message_on", order);
                                mdata.put("message_attachment_type", attachment_type);
                                mdata.put("message_attachment", attachment);
                                mdata.put("message_text", msg);
                                mdata.put("message_type", "4");
                                mdata.put("message_from", fromJID);
                                mdata.put("thread_id", threadId);
                                if (listener != null)
                                    listener.XMPPCoreReceivedAction(XMPP_CORE_EVENT_MESSAGE,
                                            mdata);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (object.has("tilalnick")) {
                            //TILAL SENT WITH NICK
                            long msgid = DatabaseAdapter.createMessage(
                                    msg, attachment, attachment_type,
                                    fromJID, fromJID, "" + msgDate.getTime(),
                                    "5", threadId, info,
                                    isOwn, messageId, order);
                            HashMap<String, String> mdata = new HashMap<>();
                            mdata.put("message_id", "" + msgid);
                            mdata.put("message_on", order + "");
                            mdata.put("message_attachment_type", attachment_type);
                            mdata.put("message_attachment", attachment);
                            mdata.put("message_text", msg);
                            mdata.put("message_type", "5");
                            mdata.put("message_from", fromJID);
                            mdata.put("thread_id", threadId);
                            if (listener != null)
                                listener.XMPPCoreReceivedAction(XMPP_CORE_EVENT_MESSAGE, mdata);
                        }
                    } else {
                        //NORMAL MESSAGE
                        HashMap<String, String> contact = DatabaseAdapter.doesContactExist(fromJID);
                        if (contact != null) {

                            long msgid = DatabaseAdapter.createMessage(
                                    msg, attachment, attachment_type,
                                    fromJID, fromJID, "" + msgDate.getTime(),
                                    "0", threadId, info,
                                    isOwn, messageId, order);
                            HashMap<String, String> mdata = new HashMap<>();
                            mdata.put("message_id", "" + msgid);
                            mdata.put("message_on", order + "");
                            mdata.put("message_attachment_type", attachment_type);
                            mdata.put("message_attachment", attachment);
                            mdata.put("message_text", msg);
                            mdata.put("message_type", "0");
                            mdata.put("message_from", fromJID);
                            mdata.put("thread_id", threadId);

                            // A notification is raised only when another package owns the
                            // foreground task. Owner "0" prefixes the contact's name; any other
                            // owner value shows "***" instead of the sender.
                            if (!this.getPackageName().equalsIgnoreCase(
                                    ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0)
                                    .topActivity.getPackageName())) {
                                String localPushMessage;
                                if (isOwn.equalsIgnoreCase("0")) {
                                    localPushMessage = (contact.get("contact_name") + ": " + msg);
                                } else {
                                    localPushMessage = ("***: " + msg);
                                }
                                GcmIntentService.sendNotification(localPushMessage, this);
                            }
                            if (listener != null)
                                listener.XMPPCoreReceivedAction(XMPP_CORE_EVENT_MESSAGE, mdata);
                        } else {
                            // Posts the sender's name to endpoint 4; the message is stored only
                            // after the reply succeeds. The mutable locals are copied into finals
                            // because the anonymous listener can capture only final or effectively
                            // final variables, while fromJID, threadId and messageId already
                            // qualify.
                            WebServiceSocket connection = new WebServiceSocket();
                            List<NameValuePair> data = new ArrayList<>();
                            data.add(new BasicNameValuePair("username", fromJID));
                            connection.fetch(4, data);

                            final String textCopy = msg;
                            final String attachmentCopy = attachment;
                            final String attachmentTypeCopy = attachment_type;
                            final Date date = msgDate;
                            final String infoCopy = info;
                            final String isOwnCopy = isOwn;
                            final String orderCopy = order;

                            connection.setWebServiceCommunicatorListener(new WebServiceSocketListener() {
                                @Override
                                public void onConnectionDone(int endPoint, String response) {
                                    try {
                                        JSONObject reply = new JSONObject(response);
                                        // A reply whose status is not "success" drops the message
                                        // without storing it and without a notification.
                                        if (reply.getString("status").equalsIgnoreCase("success")) {
                                            // The new contact gets the reply's jid with empty or
                                            // "0" values in the remaining fields.
                                            DatabaseAdapter.createContact(reply.getString("jid"),
                                                    "", "", "0", "", "0", "");

                                            long msgid = DatabaseAdapter.createMessage(
                                                    textCopy, attachmentCopy, attachmentTypeCopy,
                                                    fromJID, fromJID, "" + date.getTime(),
                                                    "0", threadId,
                                                    infoCopy, isOwnCopy, messageId, orderCopy);
                                            HashMap<String, String> mdata = new HashMap<>();
                                            mdata.put("message_id", "" + msgid);
                                            mdata.put("message_on", orderCopy);
                                            mdata.put("message_attachment_type", attachmentTypeCopy);
                                            mdata.put("message_attachment", attachmentCopy);
                                            mdata.put("message_text", textCopy);
                                            mdata.put("message_type", "0");
                                            mdata.put("message_from", fromJID);
                                            mdata.put("thread_id", threadId);

                                            if (!IxtafenXMPPCore.this.getPackageName().equalsIgnoreCase(
                                                    ((ActivityManager)
                                                            IxtafenXMPPCore.this.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0)
                                                            .topActivity.getPackageName())) {
                                                String localPushMessage;
                                                if (isOwnCopy.equalsIgnoreCase("0")) {
                                                    // The notification uses the first and last names
                                                    // from the web-service reply, since no stored
                                                    // contact name exists yet.
                                                    localPushMessage = (reply.getString("first_name") + " " +
                                                            reply.getString("last_name") + ": " + textCopy);
                                                } else {
                                                    localPushMessage = ("***: " + textCopy);
                                                }
                                                GcmIntentService.sendNotification(localPushMessage, IxtafenXMPPCore.this);
                                            }
                                            if (listener != null)
                                                listener.XMPPCoreReceivedAction(XMPP_CORE_EVENT_MESSAGE, mdata);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id -2 marks a new message, so the full overload creates the database row and notifies
     * the listener.
     */
    public void sendMessage(String text, String to, String thread, String type,
                            String info, String attachment, String attachment_type,
                            Boolean isOwn, String order) {
        sendMessage(-2, text, to, thread, type, info, attachment, attachment_type, isOwn, order);
    }

    /**
     * Empty text returns without storing or sending anything. For images, attachment_type "1", the
     * stored text and the sent text differ because the row is written between the two
     * replacements. Any exception, including a null attachment_type, is printed and the message is
     * neither stored nor sent.
     */
    public void sendMessage(long message_id, String text, String to, String thread,
                            String type, String info, String attachment,
                            String attachment_type, Boolean isOwn, String order) {

        // Set only when a row is created here, so resends from sendPendingPackets do not show a
        // message twice.
        boolean shouldUpdate = false;
        int length = text.length();
        try {
            if (length > 0) {
                if (attachment_type.equalsIgnoreCase("1"))
                    text = "You sent an image.";
                if (message_id == -2) {
                    // Owner is stored inverted from the wire value: isOwn true stores "0" and
                    // later sends owner "1".
                    message_id = DatabaseAdapter.createMessage(
                            text, attachment, attachment_type, AppState.getAppState().user_jid,
                            to, "" + System.currentTimeMillis(), type, thread, info,
                            (isOwn ? "0" : "1"), "0", order);
                    shouldUpdate = true;
                }
                if (attachment_type.equalsIgnoreCase("1"))
                    text = "sent you an image.";

                String backupText = text;
                // The recipient is the given local name plus the shared domain; the sender is set
                // to the user's bare address.
                Message m = new Message(to + "@" + AppState.xmppDomain, Message.Type.chat);
                // NO_WRAP keeps the body on one line; the receiving side decodes with DEFAULT,
                // which accepts it.
                text = Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
                m.setBody(text);
                m.setThread(thread);
                // The packet id is the database row id, which lets onReceiptReceived and the error
                // listener map a receipt or bounce back to the stored row.
                m.setPacketID(message_id + "");
                m.setFrom(AppState.getAppState().user_jid + "@" + AppState.xmppDomain);
                // The receipt request makes the peer's automatic receipt come back to
                // onReceiptReceived with this packet id.
                DeliveryReceiptManager.addDeliveryReceiptRequest(m);
                m.addExtension(new IxtafenSharedInfoExtension(info));
                m.addExtension(new IxtafenOrderExtension(order));
                if (attachment_type.equalsIgnoreCase("1")) {
                    m.addExtension(new IxtafenImageAttachmentExtension(attachment));
                }
                m.addExtension(new IxtafenOwnerExtension((isOwn ? "1" : "0")));

                // Only text messages, attachment_type "0", reach the listener here; images and any
                // other type are stored and sent without an event.
                if (attachment_type.equalsIgnoreCase("0")) {

                    HashMap<String, String> mdata = new HashMap<>();
                    mdata.put("message_id", "" + message_id);
                    mdata.put("message_on", System.currentTimeMillis() + "");
                    mdata.put("message_attachment_type", attachment_type);
                    mdata.put("message_attachment", attachment);
                    mdata.put("message_text", backupText);
                    mdata.put("message_type", type);
                    mdata.put("message_from", AppState.getAppState().user_jid);
                    mdata.put("thread_id", thread);

                    if (listener != null && shouldUpdate)
                        listener.XMPPCoreReceivedAction(XMPP_CORE_EVENT_MESSAGE, mdata);
                }

                // Without an authenticated connection the packet is not sent, and no error is
                // raised.
                if (xmppConnection != null && xmppConnection.isAuthenticated())
                    xmppConnection.sendPacket(m);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type "0" sends composing and any other value sends paused; the message has no body, so the
     * receiver treats it in the chat-state branch.
     */
    public void sendChatState(String to, String type, String thread) {
        Message m = new Message(to + "@" + AppState.xmppDomain, Message.Type.chat);
        m.setThread(thread);
        if (type.equalsIgnoreCase("0")) {
            m.addExtension(new ChatStateExtension(ChatState.composing));
        } else {
            m.addExtension(new ChatStateExtension(ChatState.paused));
        }
        if (xmppConnection != null && xmppConnection.isAuthenticated())
            xmppConnection.sendPacket(m);
    }

    /**
     * True only for text that parses as a JSON object; a JSON array or plain text returns false.
     */
    public static boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    /**
     * Only numeric ids, which sendMessage sets, are handled. A receipt from local name "ack", for
     * example "ack@domain", marks the row sent; any other sender marks it delivered unless the
     * error listener recorded that id in error_packets.
     */
    @Override
    public void onReceiptReceived(String from, String to, String message_id) {
        if (AppState.isNumeric(message_id)) {
            if (StringUtils.parseName(from).equalsIgnoreCase("ack")) {
                DatabaseAdapter.updateSentStatus(message_id);
                if (listener != null)
                    listener.XMPPCoreReceivedAction(XMPP_CORE_EVENT_MESSAGE_SENT, null);
            } else if (!AppState.getAppState().error_packets.contains(message_id)) {
                DatabaseAdapter.updateDeliveredStatus(message_id);
                HashMap<String, String> mdata = new HashMap<>();
                mdata.put("from", StringUtils.parseName(from));
                if (listener != null)
                    listener.XMPPCoreReceivedAction(XMPP_CORE_EVENT_MESSAGE_READ, mdata);
            }
        }
    }

    /**
     * Runs the whole setup on a background thread in one try block, so any failure skips every
     * later step, and nothing here retries.
     */
    private class ConnectionThread extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... contexts) {
            Log.d("Hi", "Ixtafen Point 2");
            try {
                if (listener != null) {
                    // Disconnected is reported before connecting so the listener shows the offline
                    // state until setup finishes.
                    listener.XMPPCoreReceivedAction(XMPP_CORE_EVENT_DISCONNECTED, null);
                }
                xmppConnection.connect();
                xmppConnection.addConnectionListener(IxtafenXMPPCore.this);
                Log.d("Hi", "Ixtafen Point 3");
                // The resource adds the device id, so each device of the same account signs in
                // with a distinct full JID.
                xmppConnection.login(AppState.getAppState().user_jid,
                        "XMPP_PASSWORD_PLACEHOLDER", "ixtafenAndroid" + AppState.getAppState().device_id);
                Log.d("Hi", "Ixtafen Point 4");
                Presence presence = new Presence(Presence.Type.available);
                xmppConnection.sendPacket(presence);

                // A one-time message to the user's own bare JID carries this device's id; other
                // devices signed in to the account receive it in processPacket and log out. The
                // flag is cleared only after a successful send, so a failure before this point
                // leaves it pending for the next connect.
                if (AppState.getAppState().send_blocking_packet) {
                    Message m = new Message(AppState.getAppState().user_jid + "@" + AppState.xmppDomain, Message.Type.chat);
                    m.setBody("o");
                    m.setFrom(AppState.getAppState().user_jid + "@" + AppState.xmppDomain);
                    m.addExtension(new IxtafenBlockingExtension(AppState.getAppState().device_id));
                    DeliveryReceiptManager.addDeliveryReceiptRequest(m);
                    xmppConnection.sendPacket(m);
                    AppState.getAppState().send_blocking_packet = false;
                }

                DeliveryReceiptManager deliveryReceiptManager
                        = DeliveryReceiptManager.getInstanceFor(xmppConnection);
                // Auto receipts answer peers' receipt requests without any code here.
                deliveryReceiptManager.enableAutoReceipts();


                Roster roster = xmppConnection.getRoster();
                // Providers are registered on the process-wide ProviderManager; element name and
                // namespace must match what senders put on the wire. Chat states are registered
                // only for composing and paused, so other chat-state elements are not parsed as
                // ChatStateExtension.
                ProviderManager pm = ProviderManager.getInstance();

                pm.addExtensionProvider("SharedInfo",
                        "http://jabber.org/protocol/custom/sharedInfo",
                        new IxtafenSharedInfoExtension.Provider());
                pm.addExtensionProvider("order",
                        "http://jabber.org/protocol/custom/order",
                        new IxtafenOrderExtension.Provider());
                pm.addExtensionProvider("owner",
                        "http://jabber.org/protocol/custom/owner",
                        new IxtafenOwnerExtension.Provider());
                pm.addExtensionProvider("image",
                        "http://jabber.org/protocol/custom/image",
                        new IxtafenImageAttachmentExtension.Provider());
                pm.addExtensionProvider("blocking",
                        "http://jabber.org/protocol/custom/blocking",
                        new IxtafenBlockingExtension.Provider());
                pm.addExtensionProvider("NewFriend",
                        "http://jabber.org/protocol/custom/newFriend",
                        new IxtafenNewFriendExtension.Provider());
                pm.addExtensionProvider("NewFriendMutual",
                        "http://jabber.org/protocol/custom/newFriendMutual",
                        new IxtafenNewFriendMutualCountExtension.Provider());
                pm.addExtensionProvider("composing",
                        "http://jabber.org/protocol/chatstates",
                        new ChatStateExtension.Provider());
                pm.addExtensionProvider("paused",
                        "http://jabber.org/protocol/chatstates",
                        new ChatStateExtension.Provider());

                // The static registration outlives this connection, which is why onDestroy removes
                // it.
                XMPPConnection.addConnectionCreationListener(IxtafenXMPPCore.this);

                // Chat messages go to processPacket; error messages go to the anonymous listener
                // below.
                xmppConnection.addPacketListener(IxtafenXMPPCore.this,
                        new MessageTypeFilter(Message.Type.chat));

                // A bounced message with a body and no chat state is recorded in error_packets and
                // rebuilt with the original direction. For example, a message from "me@d" to
                // "you@d" bounces from "you@d" to "me@d", and the rebuilt one goes to "you@d"
                // again, serialized as XML and posted to endpoint 3 with username "you".
                xmppConnection.addPacketListener(new PacketListener() {
                            @Override
                            public void processPacket(Packet packet) {
                                try {
                                    Message message = (Message) packet;
                                    IxtafenOwnerExtension ownerExtension = (IxtafenOwnerExtension)
                                            message.getExtension("http://jabber.org/protocol/custom/owner");
                                    IxtafenOrderExtension orderExtension = (IxtafenOrderExtension)
                                            message.getExtension("http://jabber.org/protocol/custom/order");
                                    IxtafenSharedInfoExtension infoExtension = (IxtafenSharedInfoExtension)
                                            message.getExtension("http://jabber.org/protocol/custom/sharedInfo");
                                    IxtafenImageAttachmentExtension imageExtension = (IxtafenImageAttachmentExtension)
                                            message.getExtension("http://jabber.org/protocol/custom/image");
                                    ChatStateExtension chatStateExtension = (ChatStateExtension)
                                            message.getExtension("http://jabber.org/protocol/chatstates");

                                    String threadId = message.getThread();
                                    String order = "0";
                                    if (orderExtension != null)
                                        order = orderExtension.getOrder();
                                    String messageId = message.getPacketID();
                                    String isOwn = "";
                                    if (ownerExtension != null)
                                        isOwn = ownerExtension.getOwner();
                                    String info = "";
                                    if (infoExtension != null)
                                        info = infoExtension.getSharedInfo();
                                    String attachment_type = "", attachment = "";
                                    if (imageExtension != null) {
                                        attachment_type = "1";
                                        attachment = imageExtension.getImage();
                                    }
                                    String msg = "";
                                    if (message.getBody() != null) {
                                        // The decoded text is used only in the check below; the
                                        // rebuilt message reuses the original Base64 body
                                        // unchanged.
                                        byte[] data = Base64.decode(message.getBody(), Base64.DEFAULT);
                                        msg = new String(data, "UTF-8");
                                    }

                                    if (message.getError() != null && chatStateExtension == null &&
                                            message.getBody() != null && msg != null) {
                                        AppState.getAppState().error_packets.add(messageId);
                                        String toPacket = message.getFrom();
                                        String fromPacket = message.getTo();
                                        Message m = new Message(toPacket, Message.Type.chat);
                                        m.setThread(threadId);
                                        m.setPacketID(messageId);
                                        m.setFrom(fromPacket);
                                        m.setBody(message.getBody());
                                        m.addExtension(new IxtafenSharedInfoExtension(info));
                                        m.addExtension(new IxtafenOrderExtension(order));
                                        m.addExtension(new IxtafenOwnerExtension(isOwn));

                                        if (attachment_type.equalsIgnoreCase("1")) {
                                            m.addExtension(new IxtafenImageAttachmentExtension(attachment));
                                        }

                                        WebServiceSocket connection = new WebServiceSocket();
                                        List<NameValuePair> data = new ArrayList<>();
                                        data.add(new BasicNameValuePair("username",
                                                StringUtils.parseName(toPacket)));
                                        data.add(new BasicNameValuePair("message", m.toXML()));
                                        connection.fetch(3, data);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        },


                        new MessageTypeFilter(Message.Type.error));
                // The roster listener feeds presenceChanged, which keeps online_contacts current.
                roster.addRosterListener(IxtafenXMPPCore.this);

                deliveryReceiptManager.addReceiptReceivedListener(IxtafenXMPPCore.this);

                // Pending rows are resent last, once login and all listeners are in place.
                sendPendingPackets();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            Log.d("hi", "IxtaFen Point 6");
            super.onCancelled();
        }
    }
}
