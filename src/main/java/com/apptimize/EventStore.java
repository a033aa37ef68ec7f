/*
 * Stores event records and a configuration row in a SQLite database, one per StoreType, behind the
 * Storage and StorageProvider interfaces. getInstance hands out a single EventStore per type.
 * openSession returns a ReadOnlySession when the database is known to exist; otherwise it submits
 * one UpgradeTask to the shared executor and returns a WritableSession. Events are written as JSON
 * text with their timestamp, read back as JSONObjects, and deleted by matching the timestamps read
 * from them. Statements, table and column names and log texts are taken from sqlStatements by
 * index. The created and upgrading flags are shared state that steers which session openSession
 * returns.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class EventStore
    extends SQLiteOpenHelper
    implements Storage, StorageProvider
{

    static final String TAG = EventStore.class.getSimpleName();

    private final String databaseName;

    private final ThreadPoolExecutor executor;

    private static Map<StoreType, StorageProvider> instances = new HashMap<StoreType, StorageProvider>();

    private Context context;

    /**
     * Synchronized so that concurrent first calls for one type build only one instance; later
     * calls return the cached one and ignore their context and executor arguments.
     */
    public static synchronized StorageProvider getInstance(Context context, StoreType type, ThreadPoolExecutor executor) {
        if (!instances.containsKey(type)) {
            instances.put(type, new EventStore(context, type, executor));
        }
        return instances.get(type);
    }

    public EventStore(Context context, StoreType type, ThreadPoolExecutor executor)
    {
        // Schema version 6 is what SQLiteOpenHelper compares against the stored version to decide
        // whether onUpgrade runs.
        super(context, getDatabaseName(type), null, 6);
        this.databaseName = getDatabaseName(type);
        this.context = context;
        this.executor = executor;
    }

    private static String getDatabaseName(StoreType type) {
        // SECONDARY maps to entry 39; every other type, null included, maps to entry 40.
        if (type == StoreType.SECONDARY) {
            return sqlStatements[39];
        }
        return sqlStatements[40];
    }

    @Override
    public void reset()
    {
        SQLiteDatabase db = getWritableDatabase();
        DebugLogger.logWarning(TAG, sqlStatements[10] + databaseName);
        // Entries 9 and 8 run first and in that order, then onCreate runs creation entries 0 and 1
        // on the same connection.
        db.execSQL(sqlStatements[9]);
        db.execSQL(sqlStatements[8]);
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Besides SQLiteOpenHelper's first-create call, reset, onUpgrade and openDatabase also
        // invoke this, so these two statements may run against a database file that already
        // exists.
        db.execSQL(sqlStatements[0]);
        db.execSQL(sqlStatements[1]);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The sequence is fixed and newVersion is ignored. Only entry 23 depends on oldVersion:
        // upgrading from 4 runs it, upgrading from 5 skips it. The sequence always ends with
        // onCreate.
        db.execSQL(sqlStatements[25]);
        db.execSQL(sqlStatements[26]);

        db.execSQL(sqlStatements[21]);
        db.execSQL(sqlStatements[22]);

        db.execSQL(sqlStatements[24]);
        if (oldVersion < 5) {
            db.execSQL(sqlStatements[23]);
        }

        onCreate(db);
    }

    private void insertEvent(SQLiteDatabase db, EventRecord event) throws JSONException
    {
        // Null is rejected explicitly here, while insertEvents handles a null list or an empty
        // list by logging.
        if (event == null) {
            throw new NullPointerException();
        }

        ContentValues values = new ContentValues();
        values.put(sqlStatements[17], event.timestamp);
        values.put(sqlStatements[15],event.toJson().toString());

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a failed row is only
        // logged and the caller continues.
        long newRowId = db.insert(sqlStatements[16], null, values);

        if(newRowId == -1) {
            DebugLogger.logErrorTagged(TAG, sqlStatements[18]);
        }
    }

    final void insertEvents(SQLiteDatabase db, List<EventRecord> events)
    {
        if (events == null) {
            DebugLogger.logWarning(TAG, sqlStatements[6]);
            return;
        }

        if (events.isEmpty()) {
            DebugLogger.logWarning(TAG, sqlStatements[7]);
            return;
        }

        // A JSONException from one event is logged and the loop moves on to the next event. A null
        // element is not caught, so its NullPointerException leaves this method.
        for(EventRecord event: events) {
            try {
                insertEvent(db, event);
            } catch (JSONException je) {
                DebugLogger.logException(TAG, sqlStatements[5], je);
            }
        }
    }

    final List<JSONObject> loadEvents(SQLiteDatabase db)
    {
        List<JSONObject> events = new ArrayList<JSONObject>();
        Cursor resultSet = null;

        try {
            resultSet = db.rawQuery(sqlStatements[36], new String[] {});
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and an empty list is returned.
            resultSet.moveToFirst();
            while (!resultSet.isAfterLast()) {
                try {
                    // Column 0 holds the stored JSON text; a row that fails to parse is logged and
                    // skipped. Any other failure ends the loop, and the rows collected so far are
                    // still returned.
                    events.add(new JSONObject(resultSet.getString(0)));
                } catch (JSONException je) {
                    DebugLogger.logException(TAG, sqlStatements[35], je);
                }
                resultSet.moveToNext();
            }
        }
        catch (Exception ex)
        {
            DebugLogger.logException(TAG, sqlStatements[34], ex);
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }

        return events;
    }

    final int countEvents(SQLiteDatabase db)
    {
        Cursor resultSet = null;
        int rowCount = 0;

        try {
            resultSet = db.rawQuery(sqlStatements[4], new String[] {});
            resultSet.moveToFirst();
            // Returns the first column of the first row, or 0 when there is no row or the query
            // fails.
            if (!resultSet.isAfterLast()) {
                rowCount = resultSet.getInt(0);
            }
        }
        catch (Exception ex)
        {
            DebugLogger.logException(TAG, sqlStatements[3], ex);
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }

        return rowCount;
    }

    final JSONObject loadConfig(SQLiteDatabase db)
    {
        Cursor resultSet = null;
        JSONObject config = null;

        try {
            resultSet = db.rawQuery(sqlStatements[11], new String[] {});
            if (resultSet.getCount() > 0) {
                resultSet.moveToFirst();

                // Column 1 is the JSON text and column 0 its stored timestamp. A mismatch between
                // the two is only logged and the config is still returned. A parse failure or a
                // missing timestamp leaves config null.
                JSONObject loaded = new JSONObject(resultSet.getString(1));
                long configTimestamp = EventRecord.timestampOf(loaded);
                long timestamp = resultSet.getLong(0);

                if (configTimestamp != timestamp){
                    DebugLogger.logErrorTagged(TAG, sqlStatements[12]);
                }
                config = loaded;
            }
        } catch (JSONException je){
            DebugLogger.logException(TAG, sqlStatements[13], je);
        } catch (Exception ex)
        {
            DebugLogger.logException(TAG, sqlStatements[14], ex);
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }

        return config;
    }

    final void deleteEvents(SQLiteDatabase db, List<JSONObject> events)
    {

        StringBuilder timestamps = new StringBuilder();
        // Events whose timestamp cannot be read are logged and left out of the list. For example,
        // with three events where the second is bad, two timestamps are joined by entry 29.
        for(int index=0; index!=events.size(); index++) {
            try {
                JSONObject event = events.get(index);
                long timestamp = EventRecord.timestampOf(event);
                if (timestamps.length() != 0) {
                    timestamps.append(sqlStatements[29]);
                }
                timestamps.append(timestamp);
            } catch (JSONException je) {
                DebugLogger.logException(TAG, sqlStatements[27], je);
            }
        }

        // The joined timestamps are placed after the clause prefix in entry 28, so every row of
        // table 30 whose timestamp matches is deleted, not only one row per event.
        int deletedEvents = db.delete(sqlStatements[30],
                sqlStatements[28] + timestamps.toString() + "",
                new String[] {});

        // A difference between the count requested and the count deleted is logged at info level
        // only. Skipped events or duplicate timestamps can both cause it.
        if (deletedEvents != events.size()) {
            DebugLogger.logInfo(TAG, sqlStatements[31] + events.size() + sqlStatements[32] + deletedEvents);
        }

    }

    private void insertPair(SQLiteDatabase db, String key, String value)
    {

        if (key == null) {
            throw new NullPointerException();
        }
        if (value == null) {
            throw new NullPointerException();
        }

        ContentValues values = new ContentValues();
        values.put("", key);
        values.put("", value);

        long newRowId = db.insert(sqlStatements[37], null, values);

        if(newRowId == -1) {
            DebugLogger.logErrorTagged(TAG, sqlStatements[38]);
        }
    }

    private void deleteKey(SQLiteDatabase db, String key)
    {
        if (key == null) {
            throw new NullPointerException();
        }

        // The key is passed as a bind argument, not spliced into the statement text.
        db.execSQL(sqlStatements[33], new Object[]{key});
    }

    private String readValue(SQLiteDatabase db, String key)
    {
        Cursor resultSet = null;
        String value = null;
        try {
            // Returns the first column of the first matching row, or null when there is no match
            // or the query fails.
            resultSet = db.rawQuery(sqlStatements[20], new String[]{key});
            resultSet.moveToFirst();
            if (!resultSet.isAfterLast()) {
                value = resultSet.getString(0);
            }
        }
        catch (Exception ex)
        {
            DebugLogger.logException(TAG, sqlStatements[19] + key, ex);
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }
        return value;
    }

    /**
     * Set to true only by startUpgrade, so once an upgrade is submitted databaseExists reports
     * false until created is set.
     */
    private AtomicBoolean upgrading = new AtomicBoolean(false);

    private synchronized boolean databaseExists() {
        // created takes precedence: after openDatabase has run, the file is no longer checked.
        // While an upgrade is pending, sessions stay writable whether or not the file exists.
        if (created.get()) {
            return true;
        } else if (upgrading.get()) {
            return false;
        }

        File databasePath = context.getDatabasePath(databaseName);
        return databasePath.exists();
    }

    private void startUpgrade() {
        if (!created.get()) {
            // compareAndSet lets only the first of concurrent callers submit an UpgradeTask, which
            // receives this store.
            if (upgrading.compareAndSet(false, true)) {
                DebugLogger.logInfoLocal(TAG, sqlStatements[2] + databaseName);
                executor.submit(new UpgradeTask(this));
            }
        }
    }

    final SQLiteDatabase openDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        // The creation statements run on the first call per instance even if SQLiteOpenHelper has
        // just run onCreate itself. Setting created afterwards makes openSession return read-only
        // sessions from then on.
        if (!created.get()) {
            onCreate(db);
            created.set(true);
        }
        return db;
    }

    @Override
    public synchronized Session openSession() {
        // Shares this object's monitor with databaseExists, so the existence check and the upgrade
        // start are not interleaved with another openSession call.
        if (!databaseExists()) {
            startUpgrade();
            return new WritableSession(this);
        } else {
            return new ReadOnlySession(this);
        }
    }

    @Override
    public Accessor createAccessor() {
        // A new AccessorImpl is created on each call, bound to this store.
        return new AccessorImpl(this);
    }

    @Override
    public Storage getStorage() {
        // The same object serves as both the provider and the storage it provides.
        return this;
    }

    private AtomicBoolean created = new AtomicBoolean(false);

    /**
     * Holds 41 entries, indexed 0 through 40, each decoded once when the class loads.
     */
    private static final String[] sqlStatements;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        sqlStatements = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            sqlStatements[index] = decode(encoded[index]);
        }
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters, so characters 0, 5 and 10 share one key, and
            // character 7 uses the third key, 85. Applying decode twice returns the input
            // unchanged.
            switch (index % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
