/*
 * Keeps three SQLite tables in one database: a queue of tracked events (moeints), received push
 * messages (moemsgs) and in-app messages (moeinappmsgs). Callers reach the shared instance through
 * getHelper and use its methods to add rows, read them back, mark them clicked or shown, and purge
 * expired messages. Events are read in batches of up to 100 by getAllViews and then removed by id
 * through deleteAllViews. Each method opens the database itself and catches failures in opening,
 * querying and writing. It logs them and returns an empty list, null, zero or nothing, so callers
 * must handle those results.
 */
package com.moe.pushlibrary.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.models.MoEInappMessage;
import com.moe.pushlibrary.models.MoEMessage;
import com.moe.pushlibrary.models.MoEevent;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MOESqliteHelper extends SQLiteOpenHelper {

    private static final String TAG = "MoE:" + MOESqliteHelper.class.getSimpleName();
    private static MOESqliteHelper instance;
    /**
     * Gates the extra logging in the catch blocks; failures to open the database are logged
     * whatever its value.
     */
    private static final boolean DEBUG = MoEHelper.APP_DEBUG;

    public MOESqliteHelper(Context con) {
        super(con, "MOEInteractions", null, MoEConstants.DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls build a single helper; once it exists, the context
     * passed in later calls is ignored.
     */
    public static synchronized MOESqliteHelper getHelper(Context context) {
        if (instance == null)
            instance = new MOESqliteHelper(context);

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Column order matters: getAllViews reads this table by position (0 id, 1 action, 2 attrs,
        // 3 gtime, 4 ltime).
        String CREATE_INTS_TABLE = "CREATE TABLE moeints ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "action TEXT, attrs TEXT, gtime TEXT, ltime TEXT )";
        db.execSQL(CREATE_INTS_TABLE);


        // IF NOT EXISTS lets onUpgrade call this method again without failing on message tables
        // that already hold rows.
        String CREATE_MSGS_TABLE = "CREATE TABLE IF NOT EXISTS moemsgs ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "msg TEXT, msgclicked BOOL DEFAULT 0, msgttl INTEGER, gtime INTEGER )";
        db.execSQL(CREATE_MSGS_TABLE);

        // id holds the campaign id as text and is not a key, so addInAppMsg checks for an existing
        // row before inserting; reads go by position 0 to 7 as declared here.
        String CREATE_IN_APP_MSGS_TABLE = "CREATE TABLE IF NOT EXISTS moeinappmsgs ( " +
                "id TEXT, " +
                "msg TEXT, msgclicked BOOL DEFAULT FALSE, msgttl INTEGER, gtime INTEGER, msg_max_times INTEGER, msg_shown_count INTEGER, msg_delay_in_secs INTEGER )";
        db.execSQL(CREATE_IN_APP_MSGS_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Going to version 2 only adds the message tables if they are missing; the message tables
        // are never dropped, so stored messages survive.
        if (newVersion == 2) {
            String CREATE_MSGS_TABLE = "CREATE TABLE IF NOT EXISTS moemsgs ( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "msg TEXT, msgclicked BOOL DEFAULT FALSE, msgttl INTEGER, gtime INTEGER )";
            db.execSQL(CREATE_MSGS_TABLE);

            String CREATE_IN_APP_MSGS_TABLE = "CREATE TABLE IF NOT EXISTS moeinappmsgs ( " +
                    "id TEXT, " +
                    "msg TEXT, msgclicked BOOL DEFAULT FALSE, msgttl INTEGER, gtime INTEGER, msg_max_times INTEGER, msg_shown_count INTEGER, msg_delay_in_secs INTEGER )";
            db.execSQL(CREATE_IN_APP_MSGS_TABLE);
        }
        // The event queue is dropped on every upgrade, discarding unsent events; dropping it first
        // is what lets onCreate's plain CREATE TABLE for moeints succeed.
        db.execSQL("DROP TABLE IF EXISTS moeints");

        // creating tables again
        onCreate(db);
    }


    /**
     * Appends one event row; a null event or a database that cannot be opened is logged and
     * skipped.
     */
    public void addEvent(MoEevent event) {

        if (event == null) {
            if (DEBUG)
                Log.d(TAG, "Null event passes");
            return;
        }

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "addEvent", e);
            return;
        }

        ContentValues values = new ContentValues();

        values.put("action", event.getAction());
        values.put("attrs", event.getAttrs());
        values.put("gtime", event.getGTime());
        values.put("ltime", event.getLTime());

        try {
            db.insert("moeints", null, values);

        } catch (Exception e) {

            if (DEBUG)
                Log.e(TAG, "exception while inserting", e);

        }

    }

    /**
     * Reads at most 100 queued events; the caller sends them and passes their ids to
     * deleteAllViews, so later rows wait for the next call. Returns an empty list if the database
     * cannot be opened, but null if the query throws or gives no cursor.
     */
    public List<MoEevent> getAllViews() {
        List<MoEevent> Eventslist = new LinkedList<>();

        String query = "SELECT  * FROM moeints LIMIT 100";

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "getAllViews", e);
            return Eventslist;
        }

        Cursor cursor;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor == null)
                return null;

        } catch (Exception e) {

            if (DEBUG)
                Log.e(TAG, "exception while querying in getallviews ", e);

            return null;
        }


        MoEevent event = null;

        if (cursor.moveToFirst()) {
            do {
                JSONObject newJson = null;
                try {
                    if (cursor.getString(2) != null)
                        newJson = new JSONObject(cursor.getString(2));
                } catch (JSONException e) {
                    Log.e(TAG, "getAllViews", e);
                }
                // Attrs that are not valid JSON are left out, so the row is still sent and deleted.
                event = new MoEevent(cursor.getInt(0), cursor.getString(1), newJson, cursor.getString(3), cursor.getString(4));

                Eventslist.add(event);
            } while (cursor.moveToNext());
        }


        cursor.close();

        return Eventslist;
    }

    /**
     * Deletes the listed event ids in one statement, binding each id as a parameter rather than
     * placing it in the SQL.
     */
    public void deleteAllViews(String[] queuedIDs) {

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "deleteAllViews", e);
            return;
        }
        try {

            // One placeholder per id: three ids give " id  in (?,?,?)". A null array throws here,
            // inside the try, so it is only logged and nothing is deleted.
            String where = String.format(" id  in (%s)",
                    TextUtils.join(",", Collections.nCopies(queuedIDs.length, "?")));

            db.delete("moeints",
                    where,
                    queuedIDs);


        } catch (Exception e) {

            if (DEBUG)
                Log.e(TAG, "exception while deleting all views ", e);

        }

    }

    /**
     * Stores a received push as a JSON copy of its Bundle with clicked set to false.
     */
    public void addMSG(Bundle extras) {

        if (extras == null)
            return;

        String msgDetails = MoEUtils.convertBundletoJSONString(extras);

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "addMSG", e);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("msg", msgDetails);
        // Bundle.getLong gives 0 when the key is missing; this value is later the key
        // setMSGClicked matches on.
        values.put("gtime", extras.getLong("MOE_MSG_RECEIVED_TIME"));
        values.put("msgclicked", 0);

        // msgttl is compared with System.currentTimeMillis(), so it is an absolute time in epoch
        // milliseconds, as text or as a number. Without it, or when it is not a whole number, the
        // fixed fallback value applies.
        long ttl = MoEConstants.DEFAULT_EXPIRY_DATE_FOR_MESSAGES;
        if (extras.containsKey("msgttl"))
            try {
                // Parsing the text form handles both a Long and a String value; a value like
                // "12.5" or a null mapped to the key becomes an unparsable string, so the fallback
                // stays.
                ttl = Long.parseLong(String.valueOf(extras.get("msgttl")));
            } catch (NumberFormatException e) {
                Log.e(TAG, "addMSG: msgttl", e);
            }
        values.put("msgttl", ttl);

        try {

            db.insert("moemsgs", null, values);

        } catch (Exception e) {

            if (DEBUG)
                Log.e(TAG, "exception while adding message to db ", e);

        }

    }

    /**
     * Lists stored push messages newest first by received time, leaving out any whose ttl is not
     * after the current time; expired rows stay in the table until deleteAllExpired runs.
     */
    public List<MoEMessage> getAllMsgs() {
        List<MoEMessage> msgsArray = new LinkedList<MoEMessage>();

        String query = "SELECT  * FROM moemsgs ORDER BY gtime DESC";

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "getAllMsgs", e);
            return msgsArray;
        }

        Cursor cursor;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor == null)
                return msgsArray;

        } catch (Exception e) {

            if (DEBUG)
                Log.e(TAG, "exception while querying for all messages  ", e);

            return msgsArray;
        }

        if (cursor.moveToFirst()) {
            do {

                MoEMessage newMsgObject = new MoEMessage();

                try {


                    // If msg is not valid JSON the constructor throws here, so received time,
                    // clicked and ttl are never set and keep whatever MoEMessage starts with
                    // before the ttl check below.
                    String msg_details = cursor.getString(1);
                    newMsgObject.setMsg_details(new JSONObject(msg_details));
                    newMsgObject.setReceivedTime(cursor.getLong(4));
                    newMsgObject.setClicked((cursor.getInt(2) != 0));
                    newMsgObject.setTtl(cursor.getLong(3));

                } catch (JSONException e) {
                    Log.e(TAG, "msg exception getting messages", e);
                }


                // only messages that have not expired yet
                if (newMsgObject.getTtl() > System.currentTimeMillis())
                    msgsArray.add(newMsgObject);


            } while (cursor.moveToNext());
        }

        cursor.close();

        return msgsArray;
    }

    /**
     * Marks as clicked every message whose received time equals the given value; rows stored
     * without a received time all share 0 and would be marked together.
     */
    public void setMSGClicked(long receivedTime) {

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "setMSGClicked", e);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("msgclicked", 1);

        try {

            db.update("moemsgs",
                    values,
                    " gtime = ? ",
                    new String[]{Long.toString(receivedTime)});


        } catch (Exception e) {

            if (DEBUG)
                Log.e(TAG, "exception while set message clicked", e);

        }

    }

    /**
     * Counts rows with clicked false, including expired rows not yet removed by deleteAllExpired,
     * so it can differ from the unclicked entries getAllMsgs returns. Gives 0 on any failure.
     */
    public int getUnreadMessagesCount() {
        int count = 0;
        String query = "SELECT  * FROM moemsgs WHERE msgclicked = 0";

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "getUreadMessageCount", e);
            return count;
        }

        Cursor cursor;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor == null)
                return count;

        } catch (Exception e) {

            if (DEBUG)
                Log.e(TAG, "exception while getting unread message count", e);

            return count;
        }

        count = cursor.getCount();
        cursor.close();

        return count;
    }


    /**
     * Returns unclicked in-app messages newest first, with no ttl filter. Returns null rather than
     * an empty list when the database or query fails or when no row matches.
     */
    public List<MoEInappMessage> getInappMsg() {
        List<MoEInappMessage> msgsArray = new LinkedList<MoEInappMessage>();

        String query = "SELECT  * FROM moeinappmsgs WHERE msgclicked = 0 ORDER BY gtime DESC";

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "getInAppMsg", e);
            return null;
        }

        Cursor cursor;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor == null)
                return null;

        } catch (Exception e) {

            if (DEBUG)
                Log.e(TAG, "exception while getting in app message", e);

            return null;
        }

        if (cursor.moveToFirst()) {
            do {

                MoEInappMessage newMsgObject = new MoEInappMessage();

                try {

                    newMsgObject.setCid(cursor.getString(0));
                    // A JSON failure here skips every later setter, yet the object is still added
                    // with only its cid set.
                    newMsgObject.setParams(new JSONObject(cursor.getString(1)));
                    newMsgObject.setClicked((cursor.getInt(2) != 0));
                    newMsgObject.setTtl(cursor.getLong(3));
                    newMsgObject.setMax_times(cursor.getInt(5));
                    newMsgObject.setShown_count(cursor.getInt(6));
                    newMsgObject.setDelay_in_secs(cursor.getInt(7));

                } catch (JSONException e) {
                    Log.e(TAG, "getInappMsg: parsing JSON", e);
                }

                msgsArray.add(newMsgObject);


            } while (cursor.moveToNext());
        }

        cursor.close();

        if (msgsArray.size() <= 0)
            msgsArray = null;

        return msgsArray;
    }


    /**
     * Returns how many rows carry this campaign id, or 0 on failure, which makes addInAppMsg
     * insert. A null cid is bound as the text "null".
     */
    private int findInapp(String cid) {
        int count = 0;

        String query = "SELECT  * FROM moeinappmsgs WHERE id  = ?";

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "findInApp", e);
            return count;
        }

        Cursor cursor;
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(cid)});
            if (cursor == null)
                return count;

        } catch (Exception e) {

            if (DEBUG)
                Log.e(TAG, "exception while finding in app message exists", e);

            return count;
        }


        count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Refreshes content, timing and limits of an existing campaign row but leaves msgclicked and
     * msg_shown_count unchanged, so a re-delivered campaign keeps its clicked state and display
     * count.
     */
    private void updateInAppMsg(MoEInappMessage msgObject) {
        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "updateInAppMsg", e);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("msg", msgObject.getParams().toString());
        // The time is written as text into an INTEGER column; SQLite's integer affinity stores it
        // as a number, so ORDER BY gtime sorts numerically.
        values.put("gtime", Long.toString(System.currentTimeMillis()));
        values.put("msgttl", msgObject.getTtl());
        values.put("msg_max_times", msgObject.getMax_times());
        values.put("msg_delay_in_secs", msgObject.getDelay_in_secs());

        try {

            db.update("moeinappmsgs",
                    values,
                    " id  = ? ",
                    new String[]{msgObject.getCid()});


        } catch (Exception e) {

            if (DEBUG)
                Log.e(TAG, "exception while updating in app message", e);

        }

    }

    /**
     * Inserts a new in-app message or, when a row with the same campaign id already exists,
     * updates that row instead, so each id keeps one row as long as all writes go through here.
     */
    public void addInAppMsg(MoEInappMessage msgObject) {

        if (msgObject == null || msgObject.getParams() == null) {
            if (DEBUG)
                Log.e(TAG, "InAppMessage is null cannot add it");
            return;
        }

        if (findInapp(msgObject.getCid()) > 0) {
            updateInAppMsg(msgObject);
            return;
        }

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "addInAppMsg", e);
            return;
        }

        ContentValues values = new ContentValues();

        if (msgObject.getParams() == null) {
            Log.d(TAG, "Skipping addition of in app message with empty params");
            return;
        }

        values.put("msg", msgObject.getParams().toString());
        values.put("id", msgObject.getCid());
        // msg_shown_count is not set, so a new row starts with NULL in that column until
        // setInappShown writes it.
        values.put("gtime", Long.toString(System.currentTimeMillis()));
        values.put("msgclicked", 0);
        values.put("msgttl", msgObject.getTtl());
        values.put("msg_max_times", msgObject.getMax_times());
        values.put("msg_delay_in_secs", msgObject.getDelay_in_secs());

        try {

            db.insert("moeinappmsgs", null, values);

        } catch (Exception e) {

            if (DEBUG)
                Log.e(TAG, "exception while adding in app message", e);

        }

    }

    /**
     * Removes push messages and in-app messages whose ttl is before now; a row whose ttl equals
     * the current time is kept.
     */
    public void deleteAllExpired() {

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "deleteAllExpired", e);
            return;
        }

        try {

            db.delete("moemsgs",
                    " msgttl < ? ",
                    new String[]{Long.toString(System.currentTimeMillis())});


        } catch (Exception e) {

            if (DEBUG)
                Log.i("exception while deleting from db ", "" + e.toString());

            // If the first delete fails, the method returns and in-app messages are not purged on
            // this call.
            return;
        }


        try {

            db.delete("moeinappmsgs",
                    " msgttl < ? ",
                    new String[]{Long.toString(System.currentTimeMillis())});


        } catch (Exception e) {

            if (DEBUG)
                Log.e(TAG, "exception while deleting from db ", e);

        }

    }

    /**
     * Marks a campaign clicked, which takes it out of getInappMsg results; returns the number of
     * rows updated, 0 for a null id or on failure.
     */
    public int setInappClicked(String new_cid) {
        int count = 0;

        if (new_cid == null)
            return count;

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "setInappClicked", e);
            return count;
        }

        ContentValues values = new ContentValues();
        values.put("msgclicked", 1);

        try {

            count = db.update("moeinappmsgs",
                    values,
                    " id  = ? ",
                    new String[]{new_cid});


        } catch (Exception e) {

            if (DEBUG)
                Log.e(TAG, "exception while setting in app message clicked", e);

        }

        return count;
    }

    /**
     * Writes the caller's count plus one rather than incrementing the stored value, so the caller
     * must pass the current count: passing 2 stores 3. Returns rows updated, 0 when no row has
     * that id or the update fails.
     */
    public int setInappShown(String new_cid, int shown_count) {
        int count = 0;


        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();

        } catch (Exception e) {
            Log.e(TAG, "setInappShown", e);
            return count;
        }

        ContentValues values = new ContentValues();
        values.put("msg_shown_count", ++shown_count);

        try {

            count = db.update("moeinappmsgs",
                    values,
                    " id  = ? ",
                    new String[]{new_cid});


        } catch (Exception e) {

            if (DEBUG)
                Log.e(TAG, "exception while setting in app message shown", e);

        }

        return count;
    }
}
