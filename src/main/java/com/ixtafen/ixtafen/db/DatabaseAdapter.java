/*
 * Stores contacts, conversation threads and their messages in an encrypted SQLCipher database and
 * exposes them as static query and update methods that return rows as string maps or JSON text.
 * OpenDatabase must run first: it loads the native libraries, builds the singleton and sets the
 * shared static db handle that every other method uses. Messages always reach a thread through
 * selectCurrentActiveThread, which creates the thread row when its id is new. Threads move between
 * status values through closeThreadWith and closeRemainingThreadsWith, which also write marker
 * messages and, for status 3, report the change to a web service. The integer message_type column
 * tracks each message's state, and several queries filter on it.
 */
package com.ixtafen.ixtafen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.format.DateFormat;
import android.util.Log;

import com.ixtafen.ixtafen.util.AppState;
import com.ixtafen.ixtafen.util.WebServiceSocket;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mixes one instance entry point (OpenDatabase/open) with static data methods, so any static call
 * made before a successful open dereferences a null db.
 */
public class DatabaseAdapter {

    /**
     * Singleton created by OpenDatabase; its presence is the only guard against opening the
     * database twice.
     */
    public static DatabaseAdapter database;

    /**
     * Only the first call does work. SQLiteDatabase.loadLibs has to precede the open so the
     * SQLCipher native code is loaded before the helper touches the file.
     */
    public void OpenDatabase(Context appContext) {
        if (database == null) {
            SQLiteDatabase.loadLibs(appContext);
            database = new DatabaseAdapter();
            database.open(appContext);
        }
    }

    private Database dbHelper;
    /**
     * Static, so open on any instance replaces the handle used by all static methods; close does
     * not clear it.
     */
    private static SQLiteDatabase db;

    public DatabaseAdapter() {
    }

    /**
     * Builds the helper and asks it for a writable database unlocked with the given passphrase
     * string; a wrong passphrase or unreadable file surfaces as an exception from this call.
     */
    public DatabaseAdapter open(Context context) throws SQLException {
        dbHelper = new Database(context);
        db = dbHelper.getWritableDatabase("DATABASE_PASSPHRASE");
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * INSERT OR REPLACE makes this an upsert: a row whose unique key matches is replaced whole, so
     * columns not listed here (organization, phone, on-app flag) are reset to their defaults
     * rather than kept.
     */
    public static void createContact(String contact_jid, String contact_first_name,
            String contact_last_name, String contact_blocked, String contact_pic, String score, String email) {
        String sql = "INSERT OR REPLACE INTO contacts (contact_jid, contact_first_name, contact_last_name, contact_blocked, contact_pic, contact_score, contact_email) VALUES (?, ?, ?, ?, ?, ?, ?)";
        db.execSQL(sql, new String[]{contact_jid, contact_first_name, contact_last_name, contact_blocked, contact_pic, score, email});
    }

    /**
     * Duplicate check for incoming messages: a message counts as already stored only when thread,
     * external id and order all match, so the same external id in a different thread or order is
     * treated as new.
     */
    public static boolean messageAlreadyReceived(String thread, String message_id, String order) {
        Cursor c = db.rawQuery("SELECT * from messages where message_thread=? AND message_external_id=? AND message_order=?", new String[]{thread, message_id, order});
        boolean returnVal = false;

        if (c.moveToNext()) {
            returnVal = true;
        }

        c.close();

        return returnVal;
    }

    /**
     * Resolves the thread first, so storing a message into an unknown thread id creates that
     * thread (status 1) with the sender as its jid. Returns the new row id from insert.
     */
    public static long createMessage(String text, String attachment, String attachment_type,
            String from, String to, String on, String type, String thread, String info,
            String owner, String external_id, String order) {
        // Only element 0 (the thread id) is used; it equals the passed thread id whether the row
        // already existed or was just inserted.
        String threadId = selectCurrentActiveThread(from, thread, info, owner)[0];

        ContentValues args = new ContentValues();
        args.put("message_from", from);
        args.put("message_text", text);
        args.put("message_on", on);
        args.put("message_type", type);
        args.put("message_thread", threadId);
        args.put("message_attachment", attachment);
        args.put("message_attachment_type", attachment_type);
        // order must be a decimal long string; anything else throws NumberFormatException before
        // the insert happens.
        args.put("message_order", Long.parseLong(order));
        args.put("message_external_id", external_id);

        return db.insert("messages", null, args);
    }

    /**
     * Returns one map per contact with a non-empty first name matching the search. Counts of
     * status-3 threads and future-open threads, plus the newest status-3 reason, come from
     * correlated subqueries. Thread columns come from a left join on an active (status 1)
     * initiated (isown 0) thread and are null when there is none.
     */
    public static ArrayList<HashMap<String, String>> fetchAllContacts(String searchTerm) {
        ArrayList<HashMap<String, String>> contacts = new ArrayList<>();
        // The doubled percent signs act like single LIKE wildcards, so an empty searchTerm matches
        // every non-null first or last name. GROUP BY contact_jid keeps one row per contact even
        // if several active threads join.
        Cursor c = db.rawQuery("SELECT contact_jid, contact_first_name, contact_pic, contact_organization, contact_blocked, "
                + "(SELECT count(thread_id) from threads where thread_jid=contact_jid  AND thread_status=3) as blocked, "
                + "(SELECT count(thread_id) from threads where thread_jid=contact_jid  AND thread_open_date>?) as is_allowed, "
                + "(SELECT t.thread_reason from threads t where t.thread_jid=contact_jid AND t.thread_status=3 order by t.thread_create_order DESC limit 1) as last_block_reason, "
                + "contact_last_name, t.thread_id, t.thread_isown, t.thread_title, t.thread_create_date, t.thread_info, contact_on_app, contact_email  from contacts "
                + "LEFT join threads t on (t.thread_jid=contact_jid AND t.thread_status=1 AND t.thread_isown=0) "
                + "WHERE (contact_first_name LIKE ? OR contact_last_name LIKE ?) AND contact_first_name!=? GROUP BY contact_jid ORDER by contact_first_name ASC",
                new String[]{System.currentTimeMillis() + "", "%%" + searchTerm + "%%", "%%" + searchTerm + "%%", ""});
        while (c.moveToNext()) {
            HashMap<String, String> temp = new HashMap<>();
            temp.put("contact_jid", c.getString(c.getColumnIndex("contact_jid")));
            temp.put("contact_first_name", c.getString(c.getColumnIndex("contact_first_name")));
            temp.put("contact_pic", c.getString(c.getColumnIndex("contact_pic")));
            temp.put("contact_organization", c.getString(c.getColumnIndex("contact_organization")));
            temp.put("contact_blocked", c.getString(c.getColumnIndex("contact_blocked")));
            temp.put("blocked", c.getString(c.getColumnIndex("blocked")));
            temp.put("is_allowed", c.getString(c.getColumnIndex("is_allowed")));
            temp.put("last_block_reason", c.getString(c.getColumnIndex("last_block_reason")));
            temp.put("contact_last_name", c.getString(c.getColumnIndex("contact_last_name")));
            temp.put("thread_id", c.getString(c.getColumnIndex("thread_id")));
            temp.put("thread_isown", c.getString(c.getColumnIndex("thread_isown")));
            temp.put("thread_title", c.getString(c.getColumnIndex("thread_title")));
            temp.put("thread_create_date", c.getString(c.getColumnIndex("thread_create_date")));
            temp.put("thread_info", c.getString(c.getColumnIndex("thread_info")));
            temp.put("contact_on_app", c.getString(c.getColumnIndex("contact_on_app")));
            temp.put("contact_email", c.getString(c.getColumnIndex("contact_email")));

            contacts.add(temp);
        }
        c.close();
        return contacts;
    }

    public static HashMap<String, String> fetchContactDetails(String jid) {
        Cursor c = db.rawQuery("SELECT contact_jid, contact_first_name, contact_pic, contact_last_name, contact_email, contact_phone_number, contact_on_app from contacts WHERE contact_jid=?", new String[]{jid});
        HashMap<String, String> contact = new HashMap<String, String>();
        if (c.moveToNext()) {
            contact.put("contact_jid", c.getString(c.getColumnIndex("contact_jid")));
            contact.put("contact_first_name", c.getString(c.getColumnIndex("contact_first_name")));
            contact.put("contact_pic", c.getString(c.getColumnIndex("contact_pic")));
            contact.put("contact_last_name", c.getString(c.getColumnIndex("contact_last_name")));
            contact.put("contact_email", c.getString(c.getColumnIndex("contact_email")));
            contact.put("contact_phone_number", c.getString(c.getColumnIndex("contact_phone_number")));
            contact.put("contact_on_app", c.getString(c.getColumnIndex("contact_on_app")));
        }
        c.close();
        return contact;
    }

    /**
     * Lists threads of one ownership type (thread_isown equals type), newest message first. Each
     * row carries its latest qualifying message, an unread count (message_type 0) and the
     * contact's status-3 thread count. Threads with no message passing the filter are dropped by
     * the inner join.
     */
    public static ArrayList<HashMap<String, String>> fetchAllThreads(String type, String searchTerm) {
        ArrayList<HashMap<String, String>> threads = new ArrayList<HashMap<String, String>>();
        // The MaxMessages subquery excludes types 4 and 5 and applies the search to message_text
        // before grouping. With a single MAX aggregate, SQLite takes the bare columns from the row
        // holding the highest message_order, so the preview is the newest matching message.
        Cursor c = db.rawQuery("SELECT contact_jid, contact_first_name, contact_last_name, contact_pic, contact_blocked, contact_score, "
                + " MaxMessages.message_text, MaxMessages.message_on , (SELECT count(message_id) from messages where message_thread=threads.thread_id AND message_type=0) as unreads, message_thread, "
                + "thread_status, thread_reason, "
                + "(SELECT count(thread_id) from threads where thread_jid=contact_jid AND thread_status=3) as blocks,"
                + " thread_info, thread_isown, thread_title, thread_create_date "
                + " from threads "
                + "INNER JOIN (SELECT message_from, message_text, message_on, message_order, message_thread, MAX(message_order) max_id FROM messages WHERE message_type!=4 AND message_type!=5 AND message_text LIKE ? GROUP BY message_thread ) MaxMessages ON threads.thread_id = MaxMessages.message_thread "
                + "inner join contacts on contacts.contact_jid=threads.thread_jid "
                + "WHERE thread_isown=?  "
                + "ORDER by message_on DESC", new String[]{"%%" + searchTerm + "%%", type});
        while (c.moveToNext()) {
            HashMap<String, String> temp = new HashMap<String, String>();
            temp.put("contact_jid", c.getString(c.getColumnIndex("contact_jid")));
            // String concatenation turns a null name part into the text "null", e.g. first "Ann"
            // with no last name gives "Ann null".
            temp.put("contact_name", c.getString(c.getColumnIndex("contact_first_name")) + " " + c.getString(c.getColumnIndex("contact_last_name")));
            // Pictures are only passed through for type "0"; every other type gets an empty
            // string.
            if (type.equalsIgnoreCase("0")) {
                temp.put("contact_pic", c.getString(c.getColumnIndex("contact_pic")));
            } else {
                temp.put("contact_pic", "");
            }
            temp.put("contact_blocked", c.getString(c.getColumnIndex("contact_blocked")));
            temp.put("contact_score", c.getString(c.getColumnIndex("contact_score")));
            temp.put("message_text", c.getString(c.getColumnIndex("message_text")));
            temp.put("message_on", c.getString(c.getColumnIndex("message_on")));
            temp.put("unreads", c.getString(c.getColumnIndex("unreads")));
            temp.put("message_thread", c.getString(c.getColumnIndex("message_thread")));
            temp.put("thread_status", c.getString(c.getColumnIndex("thread_status")));
            temp.put("thread_reason", c.getString(c.getColumnIndex("thread_reason")));
            temp.put("blocks", c.getString(c.getColumnIndex("blocks")));
            temp.put("thread_info", c.getString(c.getColumnIndex("thread_info")));
            temp.put("thread_isown", c.getString(c.getColumnIndex("thread_isown")));
            temp.put("thread_title", c.getString(c.getColumnIndex("thread_title")));
            temp.put("thread_create_date", c.getString(c.getColumnIndex("thread_create_date")));

            threads.add(temp);
        }
        c.close();
        return threads;
    }

    /**
     * Returns every message of the thread oldest first by message_order, with all values read as
     * strings; an unknown thread yields an empty list.
     */
    public static ArrayList<HashMap<String, String>> fetchAllMessagesInThread(String thread) {
        ArrayList<HashMap<String, String>> messages = new ArrayList<HashMap<String, String>>();
        Cursor c = db.rawQuery("SELECT message_id, message_order, message_from, message_text, message_on, message_type, message_attachment, message_attachment_type "
                + "from messages WHERE message_thread = ? ORDER by message_order ASC", new String[]{thread});
        while (c.moveToNext()) {
            HashMap<String, String> temp = new HashMap<String, String>();
            temp.put("message_id", c.getString(c.getColumnIndex("message_id")));
            temp.put("message_from", c.getString(c.getColumnIndex("message_from")));
            temp.put("message_order", c.getString(c.getColumnIndex("message_order")));
            temp.put("message_text", c.getString(c.getColumnIndex("message_text")));
            temp.put("message_on", c.getString(c.getColumnIndex("message_on")));
            temp.put("message_type", c.getString(c.getColumnIndex("message_type")));
            temp.put("message_attachment", c.getString(c.getColumnIndex("message_attachment")));
            temp.put("message_attachment_type", c.getString(c.getColumnIndex("message_attachment_type")));

            messages.add(temp);
        }
        c.close();
        return messages;
    }

    /**
     * Looks a thread up by id only (jid, status and owner are not checked) and returns {id, isown,
     * info}. When the id is unknown, it inserts a new status-1 thread using the passed jid, owner
     * and info, then returns the passed values, so the result never contains nulls from a miss.
     */
    public static String[] selectCurrentActiveThread(String jid, String thread_id, String info, String owner) {
        String[] result = new String[3];
        Cursor c = db.rawQuery("SELECT thread_id, thread_isown, thread_info FROM threads WHERE thread_id=?", new String[]{thread_id});
        if (c.moveToNext()) {
            result[0] = c.getString(c.getColumnIndex("thread_id"));
            result[1] = c.getString(c.getColumnIndex("thread_isown"));
            result[2] = c.getString(c.getColumnIndex("thread_info"));
        } else {
            String threadTitle = "";
            // Creation date is stored as text in MM.dd.yy form, not as a timestamp.
            String creationDate = DateFormat.format("MM.dd.yy", new Date()).toString();
            // Only threads with owner "1" get a numbered title; the number is one more than the
            // count of existing isown=1 threads, e.g. 4 existing gives "#5". Other owners get an
            // empty title.
            if (owner.equalsIgnoreCase("1")) {
                Cursor totalReceivedThreads = db.rawQuery("SELECT count(thread_id) as total FROM threads WHERE thread_isown=1", new String[]{});
                int threadNumber = 1;
                if (totalReceivedThreads.moveToNext()) {
                    threadNumber = Integer.parseInt(totalReceivedThreads.getString(totalReceivedThreads.getColumnIndex("total"))) + 1;
                }
                totalReceivedThreads.close();
                threadTitle = "#" + threadNumber;
            }
            String sql = "INSERT INTO threads (thread_jid, thread_status, thread_isown, thread_id, thread_info, thread_create_date, thread_title, thread_create_order) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            // thread_create_order holds the current time in milliseconds, which other queries use
            // to find the most recent thread.
            db.execSQL(sql, new String[]{jid, "1", owner, thread_id, info, creationDate, threadTitle, System.currentTimeMillis() + ""});
            result[0] = thread_id;
            result[1] = owner;
            result[2] = info;
        }
        c.close();
        return result;
    }

    /**
     * Unlike fetchContactDetails, which returns an empty map, this returns null when no contact
     * has the jid, so callers can test existence with a null check.
     */
    public static HashMap<String, String> doesContactExist(String username) {
        HashMap<String, String> data = null;
        Cursor c = db.rawQuery("SELECT contact_jid, contact_first_name, contact_last_name, contact_pic, contact_email, contact_phone_number "
                + "FROM contacts WHERE contact_jid=?", new String[]{username});
        if (c.moveToNext()) {
            data = new HashMap<>();
            data.put("contact_jid", c.getString(c.getColumnIndex("contact_jid")));
            data.put("contact_email", c.getString(c.getColumnIndex("contact_email")));
            data.put("contact_phone_number", c.getString(c.getColumnIndex("contact_phone_number")));
            data.put("contact_name", c.getString(c.getColumnIndex("contact_first_name")) + " " + c.getString(c.getColumnIndex("contact_last_name")));
        }
        c.close();
        return data;
    }

    /**
     * Collects messages with message_type 6 across all threads, oldest first, joined to their
     * thread's jid, info and ownership. The left join keeps a message whose thread row is missing,
     * leaving those three fields null.
     */
    public static ArrayList<HashMap<String, String>> getPendingMessagesInThread() {
        ArrayList<HashMap<String, String>> messages = new ArrayList<HashMap<String, String>>();
        Cursor c = db.rawQuery("SELECT message_id, message_thread, message_order, message_from, message_text, message_on, message_type, "
                + "message_attachment, message_attachment_type, thread_jid, thread_info, thread_isown "
                + "from messages LEFT join threads on threads.thread_id=messages.message_thread WHERE message_type=6 ORDER by message_order ASC", new String[]{});
        while (c.moveToNext()) {
            HashMap<String, String> temp = new HashMap<String, String>();
            temp.put("message_id", c.getString(c.getColumnIndex("message_id")));
            temp.put("message_thread", c.getString(c.getColumnIndex("message_thread")));
            temp.put("message_from", c.getString(c.getColumnIndex("message_from")));
            temp.put("message_order", c.getString(c.getColumnIndex("message_order")));
            temp.put("message_text", c.getString(c.getColumnIndex("message_text")));
            temp.put("message_on", c.getString(c.getColumnIndex("message_on")));
            temp.put("message_type", c.getString(c.getColumnIndex("message_type")));
            temp.put("message_attachment", c.getString(c.getColumnIndex("message_attachment")));
            temp.put("message_attachment_type", c.getString(c.getColumnIndex("message_attachment_type")));
            temp.put("thread_jid", c.getString(c.getColumnIndex("thread_jid")));
            temp.put("thread_info", c.getString(c.getColumnIndex("thread_info")));
            temp.put("thread_isown", c.getString(c.getColumnIndex("thread_isown")));
            messages.add(temp);
        }
        c.close();
        return messages;
    }

    /**
     * Moves only type-0 messages of the thread to type 1; messages in other states are untouched,
     * and so is the unread count fetchAllThreads derives from type 0.
     */
    public static void updateReadStatus(String thread_id) {
        String sql = "UPDATE messages set message_type=1 WHERE message_thread=? AND message_type=0";
        db.execSQL(sql, new String[]{thread_id});
    }

    /**
     * Each status update moves a message along a fixed step and applies only from the expected
     * prior state: this one 6 to 2, the next 2 to 3. A call made out of order changes nothing.
     */
    public static void updateSentStatus(String message_id) {
        String sql = "UPDATE messages set message_type=2 WHERE " + "message_id=? AND message_type=6";
        db.execSQL(sql, new String[]{message_id});
    }

    public static void updateDeliveredStatus(String message_id) {
        String sql = "UPDATE messages set message_type=3 WHERE " + "message_id=? AND message_type=2";
        db.execSQL(sql, new String[]{message_id});
    }

    /**
     * Unlike the other status updates, this sets type 6 whatever the current type, so even a
     * type-3 message goes back into the set getPendingMessagesInThread returns.
     */
    public static void updateNotSentStatus(String message_id) {
        String sql = "UPDATE messages set message_type=6 WHERE " + "message_id=?";
        db.execSQL(sql, new String[]{message_id});
    }

    /**
     * For every status-1 thread with this jid and ownership, records a type-4 message carrying a
     * small JSON payload and then sets the thread to status -1 with open date -1. Any exception is
     * printed and swallowed, so callers get no signal of a partial run.
     */
    public static void closeRemainingThreadsWith(String jid, String type) {
        try {
            JSONObject object = new JSONObject();
            object.put("tilalstatus", "2");
            object.put("tilalreason", "0");

            Cursor c = db.rawQuery("SELECT thread_id, thread_info FROM threads WHERE thread_jid=? AND thread_status=1 AND thread_isown=?", new String[]{jid, type});
            while (c.moveToNext()) {
                String thread_id = c.getString(c.getColumnIndex("thread_id"));
                String info = c.getString(c.getColumnIndex("thread_info"));
                // The owner is passed as empty, which is harmless because the thread row already
                // exists and selectCurrentActiveThread will not insert; the current millisecond
                // time doubles as the message order.
                createMessage(object.toString(), "", "", jid,
                        jid,
                        new Date().getTime() + "", "4", thread_id, info, "", "0", System.currentTimeMillis() + "");

                String sql = "UPDATE threads set thread_status=?, thread_reason=?, thread_open_date=?, thread_reason_category=? WHERE thread_id=?";
                db.execSQL(sql, new String[]{"-1", "0", "-1", "0", thread_id});
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status -1 or -2 only closes a thread that is still status 1, and -2 also closes the other
     * active threads with this jid. Any other status updates the thread (creating it if needed)
     * with a reason category and a reopen time; status 3 additionally closes the remaining threads
     * and notifies the web service.
     */
    public static void closeThreadWith(String jid, int reason, int status, String thread, String owner) {

        int reason_category = 0;
        int waitPeriod = 0;
        int blockCount = 0;

        // In this branch reason_category stays 0 and the open date is stored as "0".
        if (status == -1 || status == -2) {
            String sql = "UPDATE threads set thread_status=?, thread_reason=?, thread_open_date=?, thread_reason_category=? WHERE thread_id=? AND thread_status=1";
            db.execSQL(sql, new String[]{"-1", reason + "", "0", reason_category + "", thread});

            if (status == -2) {
                closeRemainingThreadsWith(jid, owner);
            }
        } else {
            // Reasons map to categories only for status 3: 1 gives 1, 2 to 4 give 2, 5 and 6 give
            // 3; any other reason leaves category 0.
            if (status == 3) {
                if (reason == 1) {
                    reason_category = 1;
                } else if (reason == 2 || reason == 3 || reason == 4) {
                    reason_category = 2;
                } else if (reason == 5 || reason == 6) {
                    reason_category = 3;
                }
            }

            if (status == 3) {
                // Counts earlier status-3 threads of this jid in the same category, then adds one
                // for the block being applied now. The count is taken before the update below, so
                // this thread is not double counted unless it already had status 3 in this
                // category.
                Cursor c = db.rawQuery("SELECT count(thread_id) as total FROM threads WHERE thread_jid=? AND thread_status=3 AND thread_reason_category=?", new String[]{jid, reason_category + ""});
                if (c.moveToNext()) {
                    blockCount = Integer.parseInt(c.getString(c.getColumnIndex("total"))) + 1;
                } else {
                    blockCount = 1;
                }
                c.close();
            }

            // block durations, in seconds
            if (status == 3) {
                if (reason == 1) {
                    waitPeriod = 100000000;
                } else if (reason == 2 || reason == 3 || reason == 4) {
                    // Only every third block in category 2 gets a fixed term: blockCount 3 gives
                    // 21 days (1,814,400 s), 6 gives 35 days (3,024,000 s), 9 and above give 49
                    // days (4,233,600 s). Counts 1, 2, 4, 5 and so on get 100000000 s.
                    if (blockCount % 3 != 0) {
                        waitPeriod = 100000000;
                    } else if ((blockCount / 3) == 1) {
                        waitPeriod = 60 * 60 * 24 * 21;
                    } else if ((blockCount / 3) == 2) {
                        waitPeriod = 60 * 60 * 24 * 35;
                    } else {
                        waitPeriod = 60 * 60 * 24 * 49;
                    }
                } else if (reason == 5 || reason == 6) {
                    waitPeriod = 60 * 60 * 24 * 49;
                }
            }
            // Ensures the thread row exists before updating it; a missing thread is created as
            // status 1 and then immediately overwritten with the new status.
            String[] thread_id = selectCurrentActiveThread(jid, thread, "", owner);
            ContentValues args = new ContentValues();
            args.put("thread_status", status);
            args.put("thread_reason", reason);
            // The stored open date is whole seconds plus the wait, converted back to milliseconds,
            // e.g. now 10,000,750 ms with a 21-day wait gives (10,000 + 1,814,400) × 1000 =
            // 1,824,400,000 ms. For non-3 statuses the wait is 0, so this is the current second.
            args.put("thread_open_date", ((System.currentTimeMillis() / 1000) + waitPeriod) * 1000);
            args.put("thread_reason_category", reason_category);
            int result = db.update("threads", args, "thread_id=?", new String[]{thread_id[0]});

            // Side effects run only when a row was actually updated, so a failed update skips both
            // the cascade and the remote call.
            if (result > 0 && status == 3) {
                closeRemainingThreadsWith(jid, owner);
                WebServiceSocket connection = new WebServiceSocket();
                List<NameValuePair> data = new ArrayList<>();
                data.add(new BasicNameValuePair("user_jid", jid));
                data.add(new BasicNameValuePair("blocked_user_jid", AppState.getAppState().user_jid));
                data.add(new BasicNameValuePair("block_reason", reason + ""));
                data.add(new BasicNameValuePair("block_reason_category", reason_category + ""));
                // The web service receives the open date in seconds, while the local column holds
                // milliseconds.
                data.add(new BasicNameValuePair("block_open_date", ((System.currentTimeMillis() / 1000) + waitPeriod) + ""));
                connection.fetch(1, data);
            }
        }
    }

    /**
     * Returns every thread whose open date lies in the future, whatever its status, with the
     * contact's name and picture and the number of status-3 threads sharing the row's reason
     * category. Threads whose jid has no contact row are dropped by the inner join.
     */
    public static ArrayList<HashMap<String, String>> getRedemptionContacts() {
        ArrayList<HashMap<String, String>> contacts = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT th.thread_jid, th.thread_reason, th.thread_open_date, contact_first_name, contact_last_name, contact_pic,"
                + " (SELECT count(t.thread_id) from threads t where t.thread_jid=th.thread_jid AND t.thread_status=3 AND t.thread_reason_category=th.thread_reason_category) as block_count, "
                + "th.thread_reason_category "
                + "from threads th "
                + "inner join contacts on contacts.contact_jid=th.thread_jid "
                + "WHERE th.thread_open_date > " + System.currentTimeMillis(), new String[]{});
        while (c.moveToNext()) {
            HashMap<String, String> temp = new HashMap<>();
            temp.put("thread_jid", c.getString(c.getColumnIndex("thread_jid")));
            temp.put("thread_reason", c.getString(c.getColumnIndex("thread_reason")));
            temp.put("thread_open_date", c.getString(c.getColumnIndex("thread_open_date")));
            temp.put("contact_first_name", c.getString(c.getColumnIndex("contact_first_name")));
            temp.put("contact_last_name", c.getString(c.getColumnIndex("contact_last_name")));
            temp.put("contact_pic", c.getString(c.getColumnIndex("contact_pic")));
            temp.put("block_count", c.getString(c.getColumnIndex("block_count")));
            temp.put("thread_reason_category", c.getString(c.getColumnIndex("thread_reason_category")));

            contacts.add(temp);
        }
        c.close();

        return contacts;
    }

    /**
     * Builds a JSON array of {jid, name} for contacts with a non-empty first name; returns null if
     * anything throws, and an empty array text "[]" when there are no such contacts.
     */
    public static String getContactIds() {
        String result = null;
        try {
            Cursor c = db.rawQuery("SELECT contact_jid, contact_first_name, contact_last_name from contacts WHERE contact_first_name!=?", new String[]{""});
            JSONArray array = new JSONArray();
            while (c.moveToNext()) {
                JSONObject object = new JSONObject();
                object.put("jid", c.getString(c.getColumnIndex("contact_jid")));
                object.put("name", c.getString(c.getColumnIndex("contact_first_name")) + " " + c.getString(c.getColumnIndex("contact_last_name")));
                array.put(object);
            }
            c.close();
            result = array.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * count() always yields one row, so the default "0" only matters if the cursor is somehow
     * empty.
     */
    public static int getNumberOfFriendsOnApp() {
        Cursor c = db.rawQuery("SELECT count(contact_jid) as count from contacts WHERE contact_on_app = 1", new String[]{});
        String result = "0";
        if (c.moveToNext()) {
            result = c.getString(c.getColumnIndex("count"));
        }
        c.close();
        return Integer.parseInt(result);
    }

    public static ArrayList<HashMap<String, String>> getJidOfContactOnApp() {
        ArrayList<HashMap<String, String>> contacts = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT contact_jid, contact_score from contacts WHERE contact_on_app = 1", new String[]{});
        while (c.moveToNext()) {
            HashMap<String, String> temp = new HashMap<>();
            temp.put("contact_jid", c.getString(c.getColumnIndex("contact_jid")));
            temp.put("contact_score", c.getString(c.getColumnIndex("contact_score")));
            contacts.add(temp);
        }
        c.close();
        return contacts;
    }

    /**
     * Setting a score also marks the contact as on the app; a jid with no contact row is a silent
     * no-op.
     */
    public static void updateContactWithJid(String jid, String mutual_count) {
        String sql = "UPDATE contacts set contact_score=?, contact_on_app = 1 WHERE contact_jid=?";
        db.execSQL(sql, new String[]{mutual_count, jid});
    }

    public static void updatePhone(String phoneNumber, String emailAddress, String jid) {
        ContentValues args = new ContentValues();
        args.put("contact_email", emailAddress);
        args.put("contact_phone_number", phoneNumber);
        db.update("contacts", args, "contact_jid=?", new String[]{jid});
        Log.d("", "");
    }

    public static void updateThreadTitle(String title, String thread) {
        ContentValues args = new ContentValues();
        args.put("thread_title", title);
        db.update("threads", args, "thread_id=?", new String[]{thread});
        Log.d("", "");
    }

    /**
     * Picks the ten highest-scored contacts not on the app and joins them as comma-separated JSON
     * objects without surrounding brackets. Each occurrence of "fb" is removed from the jid, e.g.
     * jid "fb123" becomes {"tag_uid":"123"}. No contacts gives an empty string.
     */
    public static String fetchContactsForSharing() {
        String contacts = "";
        String glue = "";
        Cursor c = db.rawQuery("SELECT contact_jid from contacts WHERE contact_on_app=0 ORDER by contact_score DESC limit 10", new String[]{});
        while (c.moveToNext()) {
            contacts += glue + "{\"tag_uid\":\"" + c.getString(c.getColumnIndex("contact_jid")).replace("fb", "") + "\"}";
            glue = ",";
        }
        c.close();
        return contacts;
    }

    /**
     * Zeroes the open date on every thread with this jid, which removes them from
     * getRedemptionContacts, then sends the jid pair to the web service as request 6. The local
     * update happens first and is not undone if the remote call fails.
     */
    public static void unlockContactId(String contact_jid) {
        ContentValues args = new ContentValues();
        args.put("thread_open_date", 0);
        db.update("threads", args, "thread_jid=?", new String[]{contact_jid});

        WebServiceSocket connection = new WebServiceSocket();
        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("user_jid", contact_jid));
        data.add(new BasicNameValuePair("blocked_user_jid", AppState.getAppState().user_jid));
        connection.fetch(6, data);
    }

    /**
     * Recreates a status-3 initiated thread from remote data, generating a fresh id when none is
     * given. openDate arrives in seconds and is stored in milliseconds, e.g. "1200" becomes
     * 1200000. INSERT OR REPLACE overwrites an existing thread with the same id.
     */
    public static void restoreRedemptions(String jid, String reason, String category, String openDate, String thread_id) {
        String id = "";
        if (thread_id == null || thread_id.equalsIgnoreCase("")) {
            id = generateNewThreadId(jid);
        } else {
            id = thread_id;
        }

        String sql = "INSERT OR REPLACE INTO threads (thread_id, thread_jid, thread_status, thread_isown, thread_reason, thread_open_date, thread_reason_category, thread_title, thread_info, thread_create_date, thread_create_order) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        db.execSQL(sql, new String[]{id, jid, "3", "0", reason, (Long.parseLong(openDate) * 1000) + "", category, "Restore", "Restore", "Restore", System.currentTimeMillis() + ""});
    }

    /**
     * Counts distinct threads that have at least one type-0 message, split by ownership: element 0
     * counts isown 0, element 1 counts isown 1. The ownership test sits in each join condition so
     * one scan of threads feeds both counts.
     */
    public static String[] getUnreadsInBothTabs() {
        String[] result = new String[2];
        Cursor c = db.rawQuery("SELECT count(DISTINCT m1.message_thread) as initiated_count, count(DISTINCT m2.message_thread) as received_count "
                + "FROM threads t1 "
                + "LEFT JOIN messages m1 ON m1.message_thread = t1.thread_id AND t1.thread_isown=0 AND m1.message_type=0 "
                + "LEFT JOIN messages m2 ON m2.message_thread = t1.thread_id AND thread_isown=1 AND m2.message_type=0", new String[]{});
        if (c.moveToNext()) {
            result[0] = c.getString(c.getColumnIndex("initiated_count"));
            result[1] = c.getString(c.getColumnIndex("received_count"));
        }
        c.close();
        return result;
    }

    /**
     * Clears all three tables, messages first, leaving the schema and the open handle in place.
     */
    public static void logoutUser() {
        db.execSQL("DELETE FROM messages", new String[]{});
        db.execSQL("DELETE FROM threads", new String[]{});
        db.execSQL("DELETE FROM contacts", new String[]{});
    }

    /**
     * Removes only the messages whose message_thread equals the argument; the thread row itself
     * stays.
     */
    public static void deleteThread(String thread_jid) {
        db.delete("messages", "message_thread=?", new String[]{thread_jid});
    }

    /**
     * Stores the send time in milliseconds; emailLastSentAt reads it back.
     */
    public static void updateEmailSentData(String thread_id) {
        ContentValues args = new ContentValues();
        args.put("thread_email_sent_at", System.currentTimeMillis());
        db.update("threads", args, "thread_id=?", new String[]{thread_id});
    }

    /**
     * Returns 0 when the thread does not exist. For an existing thread the column must hold a
     * number, since Long.parseLong throws on a null or non-numeric value.
     */
    public static long emailLastSentAt(String thread_id) {
        Cursor c = db.rawQuery("SELECT thread_email_sent_at from threads WHERE thread_id=?", new String[]{thread_id});
        long time = 0;
        if (c.moveToNext()) {
            time = Long.parseLong(c.getString(c.getColumnIndex("thread_email_sent_at")));
        }
        c.close();
        return time;
    }

    /**
     * Counts only messages not sent by the current user, whose jid comes from AppState.
     */
    public static int getTotalMessagesInThread(String thread_id) {
        Cursor c = db.rawQuery("SELECT count(message_id) as count from messages where message_thread=? AND message_from!=?", new String[]{thread_id, AppState.getAppState().user_jid});
        String result = "0";
        if (c.moveToNext()) {
            result = c.getString(c.getColumnIndex("count"));
        }
        c.close();
        return Integer.parseInt(result);
    }

    /**
     * The id is AppState.md5 of the user jid, the other jid and the current milliseconds, so two
     * calls for the same pair in the same millisecond give the same id.
     */
    public static String generateNewThreadId(String jid) {
        return AppState.md5(AppState.getAppState().user_jid + jid + System.currentTimeMillis());
    }

    /**
     * True as soon as any message exists; the limit only caps what the query reads.
     */
    public static boolean shouldOpenInbox() {
        Cursor c = db.rawQuery("SELECT * FROM messages limit 10", new String[]{});
        boolean returnVal = false;

        if (c.moveToNext()) {
            returnVal = true;
        }
        c.close();
        return returnVal;
    }

    /**
     * Overwrites thread_info for one thread; an unknown id updates nothing and adds no row.
     */
    public static void updateThreadInfo(String thread_id, String info) {
        String sql = "update threads set thread_info=? WHERE thread_id=?";
        db.execSQL(sql, new String[]{info, thread_id});
    }
}
