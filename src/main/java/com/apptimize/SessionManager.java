/*
 * Runs one client session over a Dispatcher built in the constructor. The gate methods setActive,
 * setSuspended, setNetworkEnabled and close change flags and then call either dispatcher.run()
 * through dispatch() or dispatcher.flush() through start(). start() flushes only when the session
 * is not closed, not suspended, not active and networking is on. Incoming commands reach
 * handleCommand, which picks a branch by the command's type string and forwards the work to the
 * repository, the syncer or the ResponseListener. Outgoing data is built as JSONObjects: send
 * wraps each one in an envelope and enqueues it, while sendOrQueue holds messages in a ten-slot
 * buffer until a command sets the busy flag and drains it.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager
{
    /**
     * Read by most methods. When it is zero, each matched branch in handleCommand returns after
     * its work and the loops visit every item. When it is nonzero, control goes on to the later
     * checks and each loop stops after one item; the constructor also bumps Counter.count in that
     * case.
     */
    public static int guard;
    /**
     * Message texts and JSON keys, filled once by the static block and then looked up by index;
     * indexes 0 through 70 exist.
     */
    private static final String[] strings;
    static final String TAG;
    /**
     * Created in the constructor with a ConnectionHandler that points back at this instance, so
     * connection events come back into this class.
     */
    final Dispatcher dispatcher;
    private final ExperimentManager repository;
    final String deviceId;
    final String apiKey;
    final String appId;
    private final Syncer syncer;
    /**
     * May be null. When guard is zero, handleCommand branches that forward to it log a warning
     * instead of calling it while it is unset.
     */
    ResponseListener handler;
    SdkContext sdkContext;
    /**
     * Holds messages from sendOrQueue while busy is false, until flushQueued drains them; the
     * buffer is given a capacity of 10.
     */
    private final CircularBuffer<JSONObject> pendingQueue;
    private boolean suspended;
    private boolean networkEnabled;
    private boolean active;
    private boolean closed;
    /**
     * Makes the start log lines and the debug message in start() happen at most once per instance.
     */
    private boolean startLogged;
    private boolean debugMode;
    /**
     * Starts false, and the only write to it after construction sets it to true, from a
     * handleCommand branch.
     */
    private boolean busy;
    private final String environmentName;
    
    static {
        // String constants are stored masked and unmasked here with a repeating five-value XOR key.
        final String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        // Every one of the 71 entries is unmasked into this local array before it is published to
        // strings, so the array is complete before any lookup.
        final String[] strings2 = new String[71];
        for (int index = 0; index < strings2.length; index++) {
            final char[] charArray = encoded[index].toCharArray();
            for (int n5 = 0; n5 < charArray.length; n5++) {
                final int n9;
                // The key value depends on the position within each string. Example: the character
                // at position 7 uses 7 % 5 = 2, which gives 91. XOR is its own inverse, so the
                // same key both masks and unmasks.
                switch (n5 % 5) {
                    case 0: {
                        n9 = 50;
                        break;
                    }
                    case 1: {
                        n9 = 43;
                        break;
                    }
                    case 2: {
                        n9 = 91;
                        break;
                    }
                    case 3: {
                        n9 = 46;
                        break;
                    }
                    default: {
                        n9 = 8;
                        break;
                    }
                }
                charArray[n5] = (char)(charArray[n5] ^ n9);
            }
            // Interning makes equal texts share one instance; the comparisons in handleCommand
            // still use equals.
            strings2[index] = new String(charArray).intern();
        }
        strings = strings2;
        TAG = SessionManager.class.getSimpleName();
    }
    
    /**
     * Stores the settings with active true, closed false and busy false, so start() stays a no-op
     * until setActive(false) is called and the other gates allow it. The guard value is read once,
     * on entry.
     */
    public SessionManager(final String apiKey, final String deviceId, final String appId, final String environmentName, final ConnectionFactory connectionFactory, final ExperimentManager repository, final Syncer syncer, final SdkContext sdkContext, final boolean suspended, final boolean networkEnabled, final boolean debugMode) {
        final int guard = SessionManager.guard;
        this.pendingQueue = new CircularBuffer<JSONObject>(10);
        this.busy = false;
        this.active = true;
        this.closed = false;
        this.startLogged = false;
        this.apiKey = apiKey;
        this.deviceId = deviceId;
        this.appId = appId;
        this.environmentName = environmentName;
        // The Dispatcher is built before repository and syncer are assigned.
        this.dispatcher = new Dispatcher(environmentName, connectionFactory, new ConnectionHandler(this), sdkContext);
        this.repository = repository;
        this.syncer = syncer;
        this.sdkContext = sdkContext;
        this.suspended = suspended;
        this.networkEnabled = networkEnabled;
        this.debugMode = debugMode;
        // Registers a RepositoryListener that wraps this instance, so the repository can call back
        // into the session.
        repository.addTrackingListener(new RepositoryListener(this));
        if (guard != 0) {
            final int count = Counter.count;
            Counter.count = count + 1;
        }
    }
    
    /**
     * Goes through start(), so the same gates apply; while active is true, nothing is flushed.
     */
    public synchronized void flush() {
        this.start();
    }
    
    /**
     * Both accessors are synchronized so that handleCommand and sendOrQueue, possibly on different
     * threads, see the same busy value.
     */
    private synchronized void setBusy(final boolean busy) {
        this.busy = busy;
    }
    
    private synchronized boolean isBusy() {
        return this.busy;
    }
    
    public void register(final CallbackRegistry callbackRegistry) {
        callbackRegistry.addCallback(new RegisterCallback(this));
    }
    
    public void setHandler(final ResponseListener handler) {
        this.handler = handler;
    }
    
    /**
     * When guard is zero, passing true calls dispatch() and returns, and passing false calls
     * start(), which can now pass its active check. Unlike the other setters, it acts even when
     * the value has not changed.
     */
    synchronized void setActive(final boolean active) {
        this.active = active;
        if (active) {
            this.dispatch();
            if (SessionManager.guard == 0) {
                return;
            }
        }
        this.start();
    }
    
    /**
     * Repeated values are ignored. Suspending calls dispatch(), and resuming calls start(), which
     * still needs the session open, inactive and online.
     */
    public synchronized void setSuspended(final boolean suspended) {
        if (this.suspended == suspended) {
            return;
        }
        this.suspended = suspended;
        if (suspended) {
            this.dispatch();
            if (SessionManager.guard == 0) {
                return;
            }
        }
        this.start();
    }
    
    /**
     * The sense is the reverse of setSuspended: turning networking on calls start(), and turning
     * it off calls dispatch().
     */
    public synchronized void setNetworkEnabled(final boolean networkEnabled) {
        if (this.networkEnabled == networkEnabled) {
            return;
        }
        this.networkEnabled = networkEnabled;
        if (networkEnabled) {
            this.start();
            if (SessionManager.guard == 0) {
                return;
            }
        }
        this.dispatch();
    }
    
    /**
     * No shown code sets closed back to false, so after this call start() returns early every
     * time.
     */
    public synchronized void close() {
        this.closed = true;
        this.dispatch();
    }
    
    /**
     * Not synchronized itself, but every caller in this class holds the instance lock when it
     * calls it.
     */
    private void dispatch() {
        this.dispatcher.run();
    }
    
    /**
     * Checks the gates in order: closed, suspended, active, network. Example: with closed false,
     * suspended false, active false and networkEnabled true, it reaches dispatcher.flush(); with
     * active true and the rest the same, it returns before any logging.
     */
    private synchronized void start() {
        if (this.closed) {
            return;
        }
        if (this.suspended) {
            return;
        }
        if (this.active) {
            return;
        }
        if (!this.networkEnabled) {
            return;
        }
        // On the first call that passes the gates, it logs the app id and environment and, in
        // debug mode, sends a message. That message goes through sendOrQueue, so it waits in
        // pendingQueue until busy is set. Java locks are reentrant, so isBusy does not block here.
        if (!this.startLogged) {
            final String format = String.format(SessionManager.strings[45], this.appId);
            DebugLogger.logInfoTagged(SessionManager.TAG, format);
            if (this.debugMode) {
                this.sendMessage(SessionManager.strings[44]);
            }
            DebugLogger.logDebug(SessionManager.TAG, SessionManager.strings[43] + this.environmentName);
            this.startLogged = true;
        }
        this.dispatcher.flush();
    }
    
    /**
     * Compares the type against fixed constants one after another. When guard is zero, the first
     * match runs its branch and returns. A type that matches none of them ends in the warning and
     * dispatcher.reset() at the bottom.
     */
    public void handleCommand(final JSONObject command, final SdkContext sdkContext) {
        final int guard = SessionManager.guard;
        final String optString = command.optString(SessionManager.strings[29]);
        if (optString == null) {
            DebugLogger.logError(SessionManager.TAG, SessionManager.strings[11]);
            this.dispatcher.reset();
            if (guard == 0) {
                return;
            }
        }
        if (optString.equals(SessionManager.strings[17])) {
            // Asks the repository to resend its state, then signals completion only if a handler
            // is set.
            this.repository.resendCurrentState();
            if (this.handler == null) {
                return;
            }
            this.handler.onComplete();
            if (guard == 0) {
                return;
            }
        }
        if (optString.equals(SessionManager.strings[22])) {
            this.logMessage(command);
            if (guard == 0) {
                return;
            }
        }
        // unsupported always throws UnsupportedOperationException, and that exception propagates
        // out of handleCommand to its caller.
        if (optString.equals(SessionManager.strings[33])) {
            this.unsupported(command);
            if (guard == 0) {
                return;
            }
        }
        if (optString.equals(SessionManager.strings[7])) {
            this.resetStore();
            if (guard == 0) {
                return;
            }
        }
        // This type is accepted with no action and returns whatever guard is.
        if (optString.equals(SessionManager.strings[9])) {
            return;
        }
        if (optString.equals(SessionManager.strings[28])) {
            this.syncer.sync();
            if (guard == 0) {
                return;
            }
        }
        // This branch and the similar ones below pass the whole command to the matching handler
        // method. With no handler set and guard zero, they log a warning and drop the command.
        if (optString.equals(SessionManager.strings[8])) {
            if (this.handler == null) {
                DebugLogger.logWarningLocal(SessionManager.TAG, SessionManager.strings[18]);
                if (guard == 0) {
                    return;
                }
            }
            this.handler.handleEvents(command);
            if (guard == 0) {
                return;
            }
        }
        if (optString.equals(SessionManager.strings[2])) {
            if (this.handler == null) {
                DebugLogger.logWarningLocal(SessionManager.TAG, SessionManager.strings[19]);
                if (guard == 0) {
                    return;
                }
            }
            this.handler.handleState(command);
            if (guard == 0) {
                return;
            }
        }
        if (optString.equals(SessionManager.strings[30])) {
            if (this.handler == null) {
                DebugLogger.logWarningLocal(SessionManager.TAG, SessionManager.strings[16]);
                if (guard == 0) {
                    return;
                }
            }
            this.handler.handleConfig(command);
            if (guard == 0) {
                return;
            }
        }
        if (optString.equals(SessionManager.strings[3])) {
            if (this.handler == null) {
                DebugLogger.logWarningLocal(SessionManager.TAG, SessionManager.strings[1]);
                if (guard == 0) {
                    return;
                }
            }
            this.handler.handleError(command);
            if (guard == 0) {
                return;
            }
        }
        if (optString.equals(SessionManager.strings[21])) {
            if (this.handler == null) {
                DebugLogger.logWarningLocal(SessionManager.TAG, SessionManager.strings[24]);
                if (guard == 0) {
                    return;
                }
            }
            // An update is followed by onComplete, the same signal the resend branch above gives.
            this.handler.handleUpdate(command);
            this.handler.onComplete();
            if (guard == 0) {
                return;
            }
        }
        // Sets busy before draining, so messages that arrive during or after the drain go straight
        // out through send instead of into a buffer that has already been emptied.
        if (optString.equals(SessionManager.strings[25])) {
            this.setBusy(true);
            ErrorReporter.flushCache();
            this.flushQueued();
            if (guard == 0) {
                return;
            }
        }
        if (optString.equals(SessionManager.strings[15])) {
            if (this.handler == null) {
                DebugLogger.logWarningLocal(SessionManager.TAG, SessionManager.strings[26]);
                if (guard == 0) {
                    return;
                }
            }
            this.handler.handleReset(command);
            if (guard == 0) {
                return;
            }
        }
        // Builds a ViewEvent from a nested object, records it, and sends its records with an
        // EvaluationContext taken from the repository's current identity data. getJSONObject
        // throws JSONException if the nested key is missing or is not an object. Success and
        // EvaluationException both return whatever guard is.
        if (optString.equals(SessionManager.strings[5])) {
            try {
                final ViewEvent event = ViewEvent.fromJson(command.getJSONObject(SessionManager.strings[6]), sdkContext);
                this.repository.recordEvent(event);
                this.sendRecords(event.getRecords(), new EvaluationContext(this.repository.getUserId(), this.repository.getAnonymousId(), this.repository.getUserAttributes(), this.repository.getGroupIds(), this.repository.getMetadata(), Environment.current(), -1));
                return;
            }
            catch (EvaluationException ex) {
                DebugLogger.logFailure(SessionManager.TAG, SessionManager.strings[23], ex);
                return;
            }
            catch (JSONException ex) {
                DebugLogger.logFailure(SessionManager.TAG, SessionManager.strings[13], ex);
                if (guard == 0) {
                    return;
                }
            }
        }
        if (optString.equals(SessionManager.strings[10])) {
            this.sendKeys();
            if (guard == 0) {
                return;
            }
        }
        if (optString.equals(SessionManager.strings[32])) {
            // optInt yields 0 for a missing key in org.json. Code 8 closes the session for good;
            // any other code logs a warning and resets the dispatcher.
            final int optInt = command.optInt(SessionManager.strings[14]);
            if (optInt == 8) {
                this.close();
                String string = "";
                // The session id is added to the log only when it differs from the default id.
                if (!AppIdentity.defaultSessionId().equals(this.dispatcher.getSessionId())) {
                    string = SessionManager.strings[27] + this.dispatcher.getSessionId();
                }
                DebugLogger.logErrorTaggedLocal(SessionManager.TAG, SessionManager.strings[4] + string + SessionManager.strings[31]);
                if (guard == 0) {
                    return;
                }
            }
            DebugLogger.logWarningTaggedLocal(SessionManager.TAG, SessionManager.strings[20] + command);
            this.dispatcher.reset();
            if (guard == 0) {
                return;
            }
        }
        // The fallback for unknown types: it logs the whole command and resets the dispatcher.
        DebugLogger.logWarningTaggedLocal(SessionManager.TAG, SessionManager.strings[12] + command);
        this.dispatcher.reset();
    }
    
    public boolean isReady() {
        return this.dispatcher.isRunning();
    }
    
    /**
     * Wraps the message under a key in an envelope with a fixed type and enqueues it whatever the
     * busy state. On a JSONException the message is logged and dropped.
     */
    public void send(final JSONObject message) {
        final JSONObject envelope = new JSONObject();
        try {
            envelope.put(SessionManager.strings[49], SessionManager.strings[48]);
            envelope.put(SessionManager.strings[47], message);
            this.dispatcher.enqueue(envelope);
        }
        catch (JSONException t) {
            DebugLogger.logException(SessionManager.TAG, SessionManager.strings[46], t);
        }
    }
    
    /**
     * When busy is true the message goes out at once; otherwise it waits in pendingQueue until the
     * handleCommand branch that sets busy drains it.
     */
    public void sendOrQueue(final JSONObject message) {
        if (this.isBusy()) {
            this.send(message);
            if (SessionManager.guard == 0) {
                return;
            }
        }
        this.pendingQueue.add(message);
    }
    
    /**
     * Not synchronized; it relies on pendingQueue.drain() to hand over the stored messages, each
     * of which is then sent with an envelope.
     */
    private void flushQueued() {
        final int guard = SessionManager.guard;
        for (final JSONObject jsonObject : this.pendingQueue.drain()) {
            this.send(jsonObject);
            if (guard != 0) {
                break;
            }
        }
    }
    
    public void logMessage(final JSONObject jsonObject) {
        try {
            // getString throws JSONException when the text field is missing, which is caught below
            // and logged instead.
            final String string = jsonObject.getString(SessionManager.strings[42]);
            DebugLogger.logErrorTagged(SessionManager.TAG, SessionManager.strings[41] + string);
        }
        catch (JSONException ex) {
            DebugLogger.logException(SessionManager.TAG, SessionManager.strings[40], ex);
        }
    }
    
    /**
     * The argument is ignored; the branch that calls this method always ends in an exception.
     */
    private void unsupported(final JSONObject jsonObject) {
        throw new UnsupportedOperationException(SessionManager.strings[0]);
    }
    
    /**
     * Makes the same repository call as the resend branch in handleCommand, but without the
     * handler's onComplete.
     */
    private void resetStore() {
        this.repository.resendCurrentState();
    }
    
    /**
     * Puts the event name, the payload key and the whence map, converted to a JSONObject, into one
     * message. It goes out through send, so it does not wait for the busy flag.
     */
    public void trackEvent(final String eventName, final EventPayload eventPayload, final Map<String, Object> whence) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(SessionManager.strings[36], SessionManager.strings[39]);
            jsonObject.put(SessionManager.strings[38], eventName);
            jsonObject.put(SessionManager.strings[37], eventPayload.getKey());
            jsonObject.put(SessionManager.strings[35], new JSONObject(whence));
            this.send(jsonObject);
        }
        catch (JSONException ex) {
            DebugLogger.logError(SessionManager.TAG, SessionManager.strings[34]);
        }
    }
    
    /**
     * Goes through sendOrQueue, so before busy is set the text waits in the buffer.
     */
    public void sendMessage(final String message) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(SessionManager.strings[65], SessionManager.strings[66]);
            jsonObject.put(SessionManager.strings[63], message);
            this.sendOrQueue(jsonObject);
        }
        catch (JSONException ex) {
            DebugLogger.logError(SessionManager.TAG, SessionManager.strings[64]);
        }
    }
    
    /**
     * The diagnostic log is written once the time has been handed to sendOrQueue, even if it was
     * only buffered.
     */
    public void sendTime(final long time) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(SessionManager.strings[60], SessionManager.strings[61]);
            jsonObject.put(SessionManager.strings[58], time);
            this.sendOrQueue(jsonObject);
            DiagnosticLogger.logMessage(SessionManager.strings[62]);
        }
        catch (JSONException ex) {
            DebugLogger.logError(SessionManager.TAG, SessionManager.strings[59]);
        }
    }
    
    /**
     * When guard is zero, records with a null id are skipped and each remaining one becomes a
     * RecordEntry sharing the same evaluationContext. Example: ids 5, null, 9 give an array of two
     * entries. An empty list still sends a message with an empty array.
     */
    public void sendRecords(final List<PendingRecord> list, final EvaluationContext evaluationContext) {
        final int guard = SessionManager.guard;
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(SessionManager.strings[56], SessionManager.strings[54]);
            final JSONArray jsonArray = new JSONArray();
            for (final PendingRecord pendingRecord : list) {
                final Long c = pendingRecord.getId();
                if (c == null && guard == 0) {
                    continue;
                }
                jsonArray.put(new RecordEntry(this, c, pendingRecord, evaluationContext));
                if (guard != 0) {
                    break;
                }
            }
            jsonObject.put(SessionManager.strings[55], jsonArray);
            this.send(jsonObject);
        }
        catch (JSONException ex) {
            DebugLogger.logError(SessionManager.TAG, SessionManager.strings[57]);
        }
    }
    
    /**
     * Collects the attribute keys for AttributeStore.current() and enqueues the object directly on
     * the dispatcher, without the envelope that send adds.
     */
    public void sendKeys() {
        final int guard = SessionManager.guard;
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(SessionManager.strings[53], SessionManager.strings[50]);
            final JSONArray jsonArray = new JSONArray();
            for (final String key : this.repository.getAttributesByType(AttributeStore.current()).keySet()) {
                jsonArray.put(key);
                if (guard != 0) {
                    break;
                }
            }
            jsonObject.put(SessionManager.strings[52], jsonArray);
            this.dispatcher.enqueue(jsonObject);
        }
        catch (JSONException ex) {
            DebugLogger.logError(SessionManager.TAG, SessionManager.strings[51]);
        }
    }
    
    /**
     * Each registry value is cast to List<ApptimizeVar>, so any other value type throws
     * ClassCastException. The lists are flattened into one array of name and value entries,
     * enqueued directly without an envelope.
     */
    public void sendVariables() {
        final int guard = SessionManager.guard;
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(SessionManager.strings[70], SessionManager.strings[69]);
            final JSONArray jsonArray = new JSONArray();
            final Iterator iterator = VariableRegistry.getAll().values().iterator();
            while (iterator.hasNext()) {
                for (final ApptimizeVar apptimizeVar : (List<ApptimizeVar>)iterator.next()) {
                    final String name = VariableRegistry.getName(apptimizeVar);
                    final Object value = VariableRegistry.getValue(apptimizeVar);
                    jsonArray.put(new VariableEntry(this, apptimizeVar, name, value));
                    if (guard != 0) {
                        break;
                    }
                }
                if (guard != 0) {
                    break;
                }
            }
            jsonObject.put(SessionManager.strings[67], jsonArray);
            this.dispatcher.enqueue(jsonObject);
        }
        catch (JSONException ex) {
            DebugLogger.logError(SessionManager.TAG, SessionManager.strings[68]);
        }
    }

    // Going offline closes the link; back online, it connects again.
    public void setOffline(final boolean offline) {
        // Inverts into setNetworkEnabled, so a repeated value is ignored there and the lock is
        // taken through that call.
        this.setNetworkEnabled(!offline);
    }

    // Drops the connection and starts again, where start() lets it.
    public synchronized void reset() {
        // Both steps run while this method holds the lock, so no flag change from another thread
        // can come between them.
        this.dispatch();
        this.start();
    }
}
