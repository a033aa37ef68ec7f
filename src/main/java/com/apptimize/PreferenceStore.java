/*
 * Keeps typed settings in a per-app SharedPreferences file and runs every read and write as a task
 * under a storage lock. The static init creates one shared instance. Each getter seeds an
 * AtomicReference, hands it to a read task and returns what the task left in it. Each setter wraps
 * its value in an editor action, which enqueue runs inside a write task. Both paths go through
 * runExclusive on the calling thread, so a write has finished when its setter returns.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public class PreferenceStore {

  private static final String TAG = PreferenceStore.class.getSimpleName();

  /**
   * Set only when still null, so later init calls keep the first owner.
   */
  private static PreferenceStore instance = null;

  private SdkContext owner = null;

  /**
   * Starts as a lock that does nothing. initStorage replaces it with one backed by a file in the
   * app's files directory, so tasks run before that take no file lock.
   */
  private StorageLock storage;

  /**
   * Creates the shared instance if none exists yet.
   */
  public static void init(SdkContext owner) {
    if (instance == null) {
      instance = new PreferenceStore(owner);
    }
  }

  /**
   * @return The shared instance, or null before {@link #init} was called
   */
  public static PreferenceStore getInstance() {
    return instance;
  }

  private PreferenceStore(SdkContext owner) {
    this.owner = owner;
    this.storage = new NoOpStorageLock();
  }

  final SharedPreferences openPreferences(Context context) {
    // allowThreadDiskReads returns the previous policy, and the finally block restores it even if
    // opening throws, so disk reads are allowed only for this call.
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
    try {
      // The name is a fixed table entry followed by the package name, giving one file per app; 4
      // is the value of Context.MODE_MULTI_PROCESS.
      return context.getSharedPreferences(strings[2] + context.getPackageName(), 4);
    } finally {
      StrictMode.setThreadPolicy(oldPolicy);
    }
  }

  public synchronized boolean getBoolean(
          final Context context, final String key, final boolean defValue)
  {
    Context appContext = context.getApplicationContext();
    // Seeded with the default, so if the lock cannot be taken and the task never runs, defValue is
    // returned.
    final AtomicReference<Boolean> val = new AtomicReference<Boolean>(defValue);
    ApptimizeTask task = new ReadBooleanPrefTask(this, val, appContext, key, defValue);
    runExclusive(task);
    return val.get();
  }

  public synchronized void setBoolean(final Context context, final String key, final boolean value) {
    PreferenceEditorAction task = new BooleanPreferenceWriter(this, key, value);
    enqueue(context.getApplicationContext(), task);
  }

  public synchronized long getLong(
          final Context context, final String key, final long defValue) {
    final Context appContext = context.getApplicationContext();
    final AtomicReference<Long> val = new AtomicReference<Long>(defValue);
    ApptimizeTask task = new LongPreferenceReadTask(this, val, appContext, key, defValue);
    runExclusive(task);
    return val.get();
  }

  public synchronized void setLong(final Context context, final String key, final long value) {
    PreferenceEditorAction task = new LongPrefEditor(this, key, value);
    enqueue(context.getApplicationContext(), task);
  }

  public synchronized String getString(
          final Context context, final String key, final String defValue) {
    final Context appContext = context.getApplicationContext();
    // This reference starts as null, so the result is whatever the read task stores, and null if
    // the task does not run.
    final AtomicReference<String> val = new AtomicReference<String>();
    ApptimizeTask task = new StringPreferenceReadTask(this, val, appContext, key, defValue);
    runExclusive(task);
    return val.get();
  }

  public synchronized void setString(
          final Context context, final String key, final String value) {
    PreferenceEditorAction task = new PreferenceStringWriter(this, key, value);
    enqueue(context.getApplicationContext(), task);
  }

  public synchronized Date getDate(
          final Context context, final String key, final Date defValue) {
    final Context appContext = context.getApplicationContext();
    final AtomicReference<Date> val = new AtomicReference<Date>();
    ApptimizeTask task = new ReadDatePrefTask(this, appContext, key, val, defValue);
    runExclusive(task);
    return val.get();
  }

  public synchronized void setDate(final Context context, final String key, final Date value) {
    PreferenceEditorAction task = new DatePreferenceWriter(this, key, value);
    enqueue(context.getApplicationContext(), task);
  }

  public synchronized void enqueue(Context context, PreferenceEditorAction action) {
    context = context.getApplicationContext();
    ApptimizeTask task = new PreferenceWriteTask(this, context, action);
    // Despite the method's name, the write runs at once under the lock, so nothing is pending
    // after this returns.
    runExclusive(task);
  }

  public synchronized void clear(Context context) {
    enqueue(context.getApplicationContext(), new ClearPreferencesAction(this));
  }

  public void initStorage(Context context) {
    // Disk writes are permitted while the file lock is built, and the previous policy is restored
    // in the finally block.
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
    try {
      storage = new FileStorageLock(new File(context.getFilesDir(), strings[1]));
    } finally {
      StrictMode.setThreadPolicy(oldPolicy);
    }
  }

  private void runExclusive(ApptimizeTask runnable) {
    try {
      // If taking the lock throws, the task is skipped and only the error is logged.
      storage.lock();
      try {
        runnable.run();
      } finally {
        storage.unlock();
      }
    } catch (IOException e) {
      DebugLogger.logError(TAG, strings[0], e);
    }
  }

  private static final String[] strings;

  // Decodes the obfuscated string table
  static {
    String[] encoded = {"", "", ""};
    String[] decoded = new String[encoded.length];
    // Character i of each entry is XORed with one of five keys chosen by i % 5, so a
    // seven-character entry uses the keys for positions 0 to 4 and then those for 0 and 1 again;
    // each result is interned.
    for (int strIndex = 0; strIndex < encoded.length; strIndex++) {
      char[] chars = encoded[strIndex].toCharArray();
      int charsIndex = 0;
      while (charsIndex < chars.length) {
        int key;
        switch (charsIndex % 5) {
          case 0:
            key = 96;
            break;
          case 1:
            key = 114;
            break;
          case 2:
            key = 125;
            break;
          case 3:
            key = 57;
            break;
          default:
            key = 98;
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
