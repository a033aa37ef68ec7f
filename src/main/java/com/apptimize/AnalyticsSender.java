/*
 * Orders analytics items into a capped, sequenced log and acknowledges batches that have been
 * sent. The public submit, flush and start methods only post tasks to manager.connectionInfo. The
 * private handlers those tasks reach give each item the current id, a strictly increasing
 * timestamp and the next sequence number. They then hand the built record to manager.lock or,
 * while batching, hold it in pendingItems. processBatch removes a delivered batch from storage,
 * recounts what is left, appends a request header item and retries any pending id change.
 */
package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsSender implements AnalyticsQueue {
	private static final String[] strings;
	final RequestManager manager;
	private final AnalyticsQueue self;
	/**
	 * Volatile because close() writes it under the monitor while the posted handlers read it
	 * without locking.
	 */
	private volatile boolean closed = false;

	private long lastTimestamp = 0;
	private long sequence = 0;
	/**
	 * Records held in storage plus manager.lock, recounted in processBatch; together with
	 * pendingItems.size() it is kept under the 1000-item cap.
	 */
	private int sentCount = 0;
	/**
	 * Once set, canAppend refuses every item until processBatch finds the combined count at zero.
	 */
	private boolean overLimit = false;
	private String currentId = null;
	/**
	 * The most recently requested id; it differs from currentId while a change could not be
	 * appended, and processBatch retries it.
	 */
	private String pendingId = currentId;

	/**
	 * Holds the latch of the one outstanding flush, or null.
	 */
	private AtomicReference<CountDownLatch> flushLatch = new AtomicReference<>(null);

	/**
	 * Whether the previously handled item was NO_REPEAT; a second one in a row is dropped.
	 */
	private boolean lastNoRepeat = false;
	private Map<String, Object> lastAttributes;

	// Batching
	private boolean batching = false;
	private List<BaseBuilder<?, ?>> pendingItems = new ArrayList<>();
	private Handler handler;

	AnalyticsSender(RequestManager manager) {
		this.manager = manager;
		self = this;
		scheduleLoad();
		handler = null;
	}

	@Override
	public synchronized void close() {
		if (!closed) {
			closed = true;
			manager.lock.shutdown();
		}
	}

	@Override
	public synchronized boolean isClosed() {
		return closed;
	}

	/**
	 * compareAndSet allows only one outstanding flush: while a latch is stored, a new call posts
	 * nothing and its own latch is discarded.
	 */
	@Override
	public void flush() {
		final CountDownLatch latch = new CountDownLatch(1);
		if (flushLatch.compareAndSet(null, latch)) {
			manager.connectionInfo.post(new AwaitLatchTask(this, latch));
		}
	}

	@Override
	public void releaseFlush() {
		// Clearing before counting down lets the next flush install a new latch; with no latch
		// stored this does nothing.
		CountDownLatch latch = flushLatch.getAndSet(null);
		if (latch != null) {
			latch.countDown();
		}
	}

	@Override
	public void submitId(String id) {
		manager.connectionInfo.post(new UpdateIdTask(this, id));
	}

	@Override
	public void submitItem(BaseBuilder<?, ?> item, SendMode mode) {
		manager.connectionInfo.post(new AppendItemTask(this, item, mode));
	}

	@Override
	public void submitResponse(List<JSONObject> batch, HttpURLConnection connection) {
		manager.connectionInfo.post(new PostEntriesTask(this, batch, connection));
	}

	private void scheduleLoad() {
		if (manager.configProvider.get().isEnabled()) {
			manager.connectionInfo.post(new ReleaseFlushTask(this));
		}
	}

	private void loadState() {
		// Opening the session touches disk on the calling thread, so StrictMode disk writes are
		// allowed here and the previous policy is restored in finally.
		StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
		try {
			Storage storage = manager.storage.getStorage();
			Session session = storage.openSession();
			try {
				// Grab the info.
				JSONObject baseInfo = session.getInfo();
				int count = session.getCount();
				session.markSuccessful();
				// Save.
				if (baseInfo != null) {
					sequence = EventRecord.sequenceOf(baseInfo);
					lastTimestamp = EventRecord.timestampOf(baseInfo);
					lastAttributes = Collections.unmodifiableMap(new HashMap<>(EventRecord.attributesOf(baseInfo)));
					sentCount = count;
					currentId = EventRecord.idOf(baseInfo);
					pendingId = currentId;
				}
			} catch (JSONException e) {
				DebugLogger.logErrorTagged(RequestManager.TAG, strings[0], e);
			} finally {
				session.close();
			}
		} finally {
			StrictMode.setThreadPolicy(oldPolicy);
		}
	}

	private void updateId(String newId) {
		if (closed) {
			return;
		}

		// pendingId is stored before the cap check, so a refused change stays pending and
		// processBatch calls back here later.
		pendingId = newId;
		if (!Utils.nullSafeEquals(currentId, newId)) {
			if (canAppend(2)) {
				// Two items are needed: the event is appended while currentId is still the old id,
				// then currentId switches and the user item carries the new id with the old one as
				// previous id.
				EventBuilder event = EventSpec.newBuilder();
				event.setNewId(newId);
				manager.stampTimestamps(event);
				appendItem(event);
				String oldId = currentId;
				currentId = newId;
				UserBuilder user = UserSpec.newBuilder();
				user.setPreviousId(oldId);
				manager.stampTimestamps(user);
				appendItem(user);
			}
		}
	}

	private void handleItem(BaseBuilder<?, ?> item, SendMode mode) {
		manager.configProvider.get().checkThread();

		if (closed) {
			return;
		}

		checkAttributes(item);
		boolean noRepeat = item.getType() == EntryType.NO_REPEAT;
		// lastNoRepeat is updated even when the cap then refuses the item.
		if (noRepeat && lastNoRepeat) {
			DebugLogger.logDebug(RequestManager.TAG, strings[6]);
			return;
		}
		lastNoRepeat = noRepeat;
		if (canAppend(2)) {
			maybeFlushOld(item);
			// Then add item, which clamps timestamps.
			appendItem(item);
			// Other modes leave the record queued without scheduling a send.
			if (mode == SendMode.PRIMARY) {
				manager.lock.scheduleSend();
			}
		}
	}

	private void appendItem(BaseBuilder<?, ?> item) {
		item.setId(currentId);
		clampTimestamp(item);
		if (batching) {
			pendingItems.add(item);
		} else {
			sendItem(item);
		}
	}

	private void sendItem(BaseBuilder<?, ?> item) {
		// Sequence numbers are given at send time, so batched items get theirs only when flushed;
		// with sequence 41 the record gets 42 and sequence becomes 42.
		item.setSequence(sequence + 1);
		sequence += 1;
		EventRecord record = item.build();
		manager.lock.add(record);
		sentCount += 1;
	}

	private void checkAttributes(BaseBuilder<?, ?> item) {
		manager.configProvider.get().checkThread();
		Map<String, Object> newAttributes = item.getAttributes();
		// A change of attributes is logged unless the item is itself an ATTRIBUTE_UPDATE; the new
		// map is stored either way.
		if (lastAttributes != null && !NumberUtils.mapsEqual(newAttributes, lastAttributes) && item.getType() != EntryType.ATTRIBUTE_UPDATE) {
			DebugLogger.logErrorLocal(RequestManager.TAG, strings[7]);
		}
		lastAttributes = newAttributes;
	}

	private boolean canAppend(int require) {
		// Are we over the limit?
		int currTotal = sentCount + pendingItems.size();
		// Example: sentCount 997 with 2 pending and require 2 gives 1001 > 1000, so one overflow
		// item with count 999 is appended through appendItem, which skips this check, and every
		// later call returns false.
		if (overLimit || currTotal + require > 1000) {
			if (!overLimit) {
				OverflowBuilder overflow = OverflowSpec.newBuilder();
				manager.stampTimestamps(overflow);
				overflow.setCount(currTotal);
				appendItem(overflow);
				overLimit = true;
			}
			return false;
		}
		return true;
	}

	private void maybeFlushOld(BaseBuilder<?, ?> item) {
		// An item 60 seconds or more older than the last timestamp starts a gap: with
		// lastTimestamp 100000, an item at 40000 qualifies and one at 40001 does not.
		if (item.getTimestamp() <= lastTimestamp - 60000) {
			sendGap(item.getTimestamp(), item.getEndTime());
		}
	}

	private void clampTimestamp(BaseBuilder<?, ?> item) {
		// Keeps timestamps strictly increasing: with lastTimestamp 5000, an item at 4990 or 5000
		// becomes 5001, while an item at 6000 keeps 6000 and lastTimestamp moves to 6000.
		if (item.getTimestamp() <= lastTimestamp) {
			item.setTimestamp(lastTimestamp + 1);
			lastTimestamp += 1;
		} else {
			item.setTimestamp(item.getTimestamp());
			lastTimestamp = item.getTimestamp();
		}
	}

	private void sendGap(long start, long end) {
		if (closed) {
			return;
		}
		// Send a gap for missing timestamps.
		WindowBuilder gap = WindowSpec.newBuilder();
		manager.stampCurrentTime(gap);
		gap.setGapStart(start);
		gap.setGapEnd(end);
		gap.setStartTime(manager.startTime);
		// Set last timestamp to right before the gap.
		long orig = lastTimestamp;
		// The gap spans orig + 1 to start; lowering lastTimestamp first makes the clamping that
		// follows measure from just before the gap instead of from orig.
		lastTimestamp = start - 1;
		gap.withStart(orig + 1).withEnd(start);
		appendItem(gap);
	}

	public void processBatch(List<JSONObject> batch, HttpURLConnection connection) {
		manager.configProvider.get().checkThread();

		// An empty batch returns before storage is touched, and buildHeaderItem relies on there
		// being at least one entry.
		if (batch.size() == 0) {
			return;
		}

		// Saved so that a failed commit restores the cap flag; sentCount is recounted from
		// manager.countPendingEvents() on both outcomes.
		boolean prevOverLimit = overLimit;
		StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
		try {
			// Mutex around all of this.
			Storage storage = manager.storage.getStorage();
			synchronized (manager.lock) {
				// Update the log sent.
				boolean success = false;
				Accessor accessor = storage.createAccessor();
				try {
					accessor.remove(batch);
					// Recompute sent count.
					sentCount = accessor.getCount() + manager.lock.size();
					// Handle over limits.
					if (sentCount == 0) {
						// overLimit clears only when storage and memory together hold nothing; 300
						// stored records, for example, keep it set.
						overLimit = false;
					}
					if (canAppend(1)) {
						appendItem(buildHeaderItem(batch, connection));
					}
					// Append current ID if different from target.
					if (!Utils.nullSafeEquals(pendingId, currentId)) {
						updateId(pendingId);
					}
					// Done.
					manager.lock.flushTo(accessor);
					// Records appended above go to the accessor in the same transaction; onCommit
					// runs only after a successful commit and close.
					accessor.markSuccessful();
					success = true;
				} finally {
					accessor.close();
					if (success) {
						manager.lock.onCommit();
					} else {
						overLimit = prevOverLimit;
					}
					sentCount = manager.countPendingEvents();
				}
			}
		} finally {
			StrictMode.setThreadPolicy(oldPolicy);
		}
	}

	private BaseBuilder<?, ?> buildHeaderItem(List<JSONObject> batch, HttpURLConnection connection) {
		manager.configProvider.get().checkThread();
		// Build header item.
		long requestStart = -1;
		long requestEnd = -1;
		try {
			// If reading throws, the bounds not yet read stay -1.
			requestStart = EventRecord.sequenceOf(batch.get(0));
			requestEnd = EventRecord.sequenceOf(batch.get(batch.size() -
					1));
		} catch (JSONException e) {
			DebugLogger.logErrorTagged(RequestManager.TAG, strings[5], e);
		}
		long serverTimestamp = -1;
		// serverTimestamp stays -1 when the header is absent or fails to parse.
		String serverDate = connection.getHeaderField(strings[3]);
		if (serverDate != null) {
			try {
				serverTimestamp = new SimpleDateFormat(strings[1]).parse(serverDate).getTime();
			} catch (ParseException e) {
				DebugLogger.logError(RequestManager.TAG, strings[4] + serverDate, e);
			}
		} else {
			DebugLogger.logInfo(RequestManager.TAG, strings[2]);
		}
		IntervalBuilder header = RequestSpec.newBuilder();
		manager.stampTimestamps(header);
		return header.interval(serverTimestamp).startAt(requestStart).endAt(requestEnd);
	}

	@Override
	public void start() {
		manager.connectionInfo.post(new FlagSetTask(this));
	}

	@Override
	public void submitJobs(Set<EventPayload> jobs) {
		manager.connectionInfo.post(new FlushPendingTask(this, jobs));
	}

	private void flushPending(Set<EventPayload> jobs) {
		// Items whose filter is null or contained in jobs are sent; the rest are dropped by
		// clear() without taking a sequence number.
		if (!batching) {
			return;
		}
		batching = false;
		for (BaseBuilder<?, ?> builder : pendingItems) {
			EventPayload job = builder.getFilter();
			if (job == null || jobs.contains(job)) {
				sendItem(builder);
			}
		}
		pendingItems.clear();
		manager.lock.scheduleSend();
	}

	private void ensureHandler() {
		// Does nothing unless logging is enabled; the looper thread and handler are created once
		// and then reused.
		if (!RequestManager.loggingEnabled) {
			return;
		}
		if (handler == null) {
			LooperThread thread = new LooperThread(this);
			thread.start();
			handler = new Handler(thread.awaitLooper());
		}
		// Blocks until the posted CountDownTask releases the latch; an interrupt ends the wait
		// early.
		final CountDownLatch latch = new CountDownLatch(1);
		handler.post(new CountDownTask(this, latch));
		try {
			latch.await();
		} catch (InterruptedException ignored) {
		}
	}

	// Accessors for the tasks posted to the executor.
	static void runEnsureHandler(AnalyticsSender sender) {
		sender.ensureHandler();
	}

	static AtomicReference getFlushLatch(AnalyticsSender sender) {
		return sender.flushLatch;
	}

	static void runUpdateId(AnalyticsSender sender, String id) {
		sender.updateId(id);
	}

	static void runHandleItem(AnalyticsSender sender, BaseBuilder item, SendMode mode) {
		sender.handleItem(item, mode);
	}

	static void runLoadState(AnalyticsSender sender) {
		sender.loadState();
	}

	/**
	 * Returns the value it was given.
	 */
	static boolean setBatching(AnalyticsSender sender, boolean batching) {
		sender.batching = batching;
		return batching;
	}

	static void runFlushPending(AnalyticsSender sender, Set jobs) {
		sender.flushPending(jobs);
	}

	static AnalyticsQueue getSelf(AnalyticsSender sender) {
		return sender.self;
	}

	// Decodes the string table.
	static {
		// Each entry is XOR-ed character by character with a key chosen by position mod 5, then
		// interned.
		String[] encoded = {"", "", "", "", "", "", "", ""};
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
					case 0:
						key = 104;
						break;
					case 1:
						key = 2;
						break;
					case 2:
						key = 33;
						break;
					case 3:
						key = 19;
						break;
					default:
						key = 87;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
	}
}
