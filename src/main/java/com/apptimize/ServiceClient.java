/*
 * Connects this process to ApptimizeService through a pair of Messengers and sends it experiment
 * updates, verifications and register, unregister and shutdown requests. Apart from the hello,
 * outgoing messages are posted as tasks to a single-thread TaskQueue. sendWithRetry binds if
 * needed and blocks on connectedLatch, which only sendHello counts down, so sends wait until a
 * hello has finished. When the store reports itself local, updates and verifications go straight
 * to it instead of the service. handleUpdate and handleVerification check another process's
 * message against this process's versions, scheduling a delayed check or reporting a mismatch.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceClient extends AbstractServiceClient {

  private final ExperimentStore store;

  /**
   * Captured once at construction and sent with the hello, updates and verifications.
   */
  private final int pid;

  final Context context;

  final ErrorReporter scheduler;
  // Set once the service has told this process that the SDK is disabled.
  volatile boolean disabled;
  // The process's request sending, which the service's message 3 pauses and resumes (the setup sets it).
  RequestManager pauseController;

  static final String TAG = ServiceClient.class.getSimpleName();

  RegistrationListener listener = null;

  /**
   * The service's Messenger; it is null after reset and is used for sends only after bindAndWait.
   */
  Messenger messenger = null;

  /**
   * Guarded by this object's monitor, so concurrent bind calls start at most one binding.
   */
  private boolean bound = false;

  boolean stopped = false;

  /**
   * Counted down only by sendHello; reset swaps in a fresh latch, so sends after a reset wait for
   * the next hello.
   */
  private CountDownLatch connectedLatch = new CountDownLatch(1);

  private TaskQueue executor = new TaskQueue(Executors.newSingleThreadExecutor());

  private BackgroundLooper looper;

  private Messenger replyMessenger;

  /**
   * Delayed checks keyed by test id, at most one per test, because a new one cancels and replaces
   * the previous.
   */
  private Map<String, Future> pendingFutures = new HashMap<String, Future>();

  private ServiceConnection connection;

  public void reset() {
    // Clearing bound lets the next bind call start a new binding; sendWithRetry calls this after
    // finding the service's messenger dead.
    messenger = null;
    connectedLatch = new CountDownLatch(1);
    synchronized (this) {
      bound = false;
    }
  }

  public ServiceClient(ExperimentStore store, Context context, ErrorReporter scheduler) {
    connection = new MessengerConnection(this);
    this.store = store;
    this.context = context;
    this.scheduler = scheduler;
    pid = Process.myPid();
    looper = BackgroundLooper.getInstance();
    // Replies from the service are handled on the shared background looper, not on the sending
    // thread.
    replyMessenger = new Messenger(new ServiceMessageHandler(this, looper.getLooper()));
  }

  @Override
  public int getPid() {
    return pid;
  }

  @Override
  public void bind() {
    synchronized (this) {
      if (bound) {
        return;
      }
      bound = true;
    }
    Intent intent = new Intent(context, ApptimizeService.class);
    // BIND_AUTO_CREATE starts the service if it is not running; the call is made outside the
    // monitor.
    context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
  }

  private void bindAndWait() throws InterruptedException {
    bind();
    connectedLatch.await();
  }

  final void sendHello() {
    Bundle data = new Bundle();
    data.putInt(strings[8], pid);
    Message message = Message.obtain();
    message.what = 2;
    message.replyTo = this.replyMessenger;
    message.setData(data);

    // Up to three tries, retrying only on TransactionTooLargeException after a 30 ms pause; any
    // other RemoteException is logged and ends the loop. For example, two too-large failures
    // followed by a success take three tries and 60 ms of sleep.
    int attempt = 0;
    boolean needsRetry = true;
    while (needsRetry && attempt < 3) {
      needsRetry = false;
      try {
        this.messenger.send(message);
      } catch (RemoteException e) {
        if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
          // retry after a short pause
          needsRetry = true;
          try {
            Thread.sleep(30);
          } catch (InterruptedException ignored) {}
        } else {
          DebugLogger.logErrorTagged(TAG, strings[7], e);
        }
      }
      attempt++;
    }
    // The messages wait for the hello's end, sent or not: each send has its own retries.
    this.connectedLatch.countDown();
  }

  final void onRelease() {
  }

  void sendWithRetry(Message message) {
    boolean retry = true;
    int attempt = 0;
    // Each of at most three tries binds if needed and waits for the hello before sending.
    while (retry && attempt < 3) {
      retry = false;
      try {
        this.bindAndWait();
        this.messenger.send(message);
      } catch (DeadObjectException e) {
        reset();
        retry = true;
      } catch (RemoteException e) {
        if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
          // retry after a short pause
          retry = true;
          try {
            Thread.sleep(30);
          } catch (InterruptedException ignored) {}
        } else {
          DebugLogger.logErrorTagged(TAG, strings[1], e);
        }
      } catch (InterruptedException e) {
        DebugLogger.logErrorTagged(TAG, strings[0], e);
      }
      attempt++;
    }
  }

  @Override
  public void sendUpdate(
      final String testId,
      final String subjectName,
      final long version,
      Object[] tags) {
    // Tags are prepared before putSerializable stores them, since the Bundle may cross into
    // another process.
    StreamUtil.prepareForSerialization(tags);

    Bundle data = new Bundle();
    data.putString(strings[11], testId);
    data.putString(strings[12], subjectName);
    data.putLong(strings[10], version);
    data.putInt(strings[9], this.pid);
    data.putSerializable(strings[13], tags);

    Message message = Message.obtain();
    message.what = 1;
    message.setData(data);

    // A local store takes the message directly on the calling thread; otherwise the message is
    // queued for the service.
    if (store.isLocal()) {
          store.handleUpdate(message);
          
    } else {
      executor.post(new MessageSendTask(this, message));
    }
  }

  @Override
  public void sendVerification(String testIds,
                   String winningVariationId,
                   long visitorId,
                   Object[] tags) {

    StreamUtil.prepareForSerialization(tags);

    Bundle data = new Bundle();
    data.putString(strings[5], testIds);
    data.putString(strings[4], winningVariationId);
    data.putLong(strings[2], visitorId);
    data.putInt(strings[3], this.pid);
    data.putSerializable(strings[6], tags);

    Message message = Message.obtain();
    message.what = 3;
    message.setData(data);

    if (store.isLocal()) {
      store.handleVerification(message);

    } else {
      executor.post(new MessageSendTask(this, message));
    }
  }

  @Override
  public void setListener(RegistrationListener listener) {
    this.listener = listener;
  }

  @Override
  public void register() {
    Message message = Message.obtain();
    message.what = 4;
    message.arg1 = Process.myPid();
    // replyTo gives the service a Messenger to answer through; unregister sends none.
    message.replyTo = this.replyMessenger;

    executor.post(new MessageSendTask(this, message));
  }

  @Override
  public void unregister() {
    Message message = Message.obtain();
    message.what = 5;
    message.arg1 = Process.myPid();

    executor.post(new MessageSendTask(this, message));
  }

  @Override
  public void shutdown() {
    // stopped is set before posting, so only the first shutdown call sends the message.
    if (!stopped) {
      stopped = true;

      Message message = Message.obtain();
      message.what = 6;

      executor.post(new ForwardMessageTask(this, message));
    }
  }

  // Another process's verification: checked against this process's version.
  final void handleVerification(Message message) {
    reportMismatch(message);
  }

  // Another process's update: handled as a local one is, then its version is checked.
  final void handleUpdate(Message message) {
    store.handleUpdate(message);
    scheduleTimeoutCheck(message);
  }

  // The service has registered this process.
  final void onRegistered() {
    if (listener != null) {
      listener.onRegistered();
    }
  }

  final void scheduleTimeoutCheck(Message message) {
    Bundle messageData = message.getData();
    final String testId = messageData.getString(strings[14]);
    final long messageVariationVersion = messageData.getLong(strings[15]);
    ExperimentLifecycle experimentLifecycle = this.store.getRelay(testId).getLifecycle();
    synchronized (experimentLifecycle) {
      // The refresh and the read happen under the lifecycle's monitor, so the comparison uses this
      // test's latest timestamp.
      experimentLifecycle.refresh();
      final long currentVariationVersion = experimentLifecycle.getTimestamp();
      // A differing version cancels any pending check for the test without interrupting it and
      // schedules a new one 2000 ms later. For example, message version 5 against local 4
      // schedules a check holding 5 and 4, and a later message that matches cancels and removes
      // it.
      if (messageVariationVersion != currentVariationVersion) {
        Future existingFuture = pendingFutures.get(testId);
        if (existingFuture != null) {
          existingFuture.cancel(false);
        }

        pendingFutures.put(testId, SharedExecutors.scheduled.schedule(new ChecksumCheckTask(this,
                testId,
                messageVariationVersion,
                currentVariationVersion), 2000, TimeUnit.MILLISECONDS));
      } else {
        Future existingFuture = pendingFutures.get(testId);
        if (existingFuture != null) {
          existingFuture.cancel(false);
          pendingFutures.remove(testId);
        }
      }
    }
  }

  final void reportMismatch(Message message) {
    Bundle messageData = message.getData();
    String testId = messageData.getString(strings[16]);
    String variationId = messageData.getString(strings[17]);
    long messageVariationVersion = messageData.getLong(strings[20]);
    Object[] messageTags = (Object[])messageData.getSerializable(strings[19]);
    // The local version is recomputed from the message's own variation id and tags, so both values
    // come from the same inputs.
    long localVariationVersion = this.store.getRelay(testId).computeVersion(variationId, messageTags);
    if (messageVariationVersion != localVariationVersion) {
      DebugLogger.logWarning(TAG, String.format(strings[18], variationId, testId, Arrays.toString(messageTags), messageVariationVersion, localVariationVersion));
      // On a mismatch, the report carries both versions under VERSION_MISMATCH.
      this.scheduler.report(ErrorCode.VERSION_MISMATCH,
                  new MismatchReport(this, testId, variationId, messageTags, messageVariationVersion, localVariationVersion));
    }
  }

  static final String[] strings;

  // Decodes the obfuscated string table
  static {
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    // This uses the same per-character XOR as the preferences store but with its own five keys;
    // entries are read by index, from 0 to 20.
    for (int strIndex = 0; strIndex < encoded.length; strIndex++) {
      char[] chars = encoded[strIndex].toCharArray();
      int charsIndex = 0;
      while (charsIndex < chars.length) {
        int key;
        switch (charsIndex % 5) {
          case 0:
            key = 110;
            break;
          case 1:
            key = 112;
            break;
          case 2:
            key = 63;
            break;
          case 3:
            key = 6;
            break;
          default:
            key = 17;
            break;
        }
        chars[charsIndex] = (char) (chars[charsIndex] ^ key);
        charsIndex++;
      }
      decoded[strIndex] = new String(chars).intern();
    }
    strings = decoded;
  }

}
