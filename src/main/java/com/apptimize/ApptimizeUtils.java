/*
 * Static helpers that the SDK uses for app, device, process and thread facts. At class load it
 * decodes a fixed table of strings, and later code reads them by index as preference keys,
 * reflection names, JSON keys and log text. Facts that stay fixed for the process (first run,
 * version change, debuggability, CPU ABI) are computed on first request and cached in static
 * fields. Every package lookup goes through getPackageInfo2, which can be made to throw on a
 * countdown, so its callers catch RuntimeException as well as NameNotFoundException. Several loops
 * and early returns also read Apptimize.flowFlag; with it at zero they behave as plain loops and
 * returns.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ApptimizeUtils {
    /**
     * Read by fixed index all through the class, so reordering entries changes every key, name and
     * message that uses them; the table holds 53 entries, indexed 0 to 52.
     */
    static final String[] encodedStrings;

    static {
        String[] strings = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        // Each entry is XOR-encoded with a repeating five-value key.
        for (int index = 0; index < strings.length; index++) {
            char[] chars = strings[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                // The key cycles with the character position; for example position 7 gives 7 % 5 =
                // 2 and so key 33, and position 10 starts the cycle again at 111.
                switch (position % 5) {
                    case 0:
                        key = 111;
                        break;
                    case 1:
                        key = 52;
                        break;
                    case 2:
                        key = 33;
                        break;
                    case 3:
                        key = 125;
                        break;
                    default:
                        key = 101;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            // Interning makes equal decoded strings share one instance.
            strings[index] = new String(chars).intern();
        }
        encodedStrings = strings;
    }

    public static final String TAG = ApptimizeUtils.class.getSimpleName();

    /**
     * Both flags start null to mean "not computed yet" and are filled together by
     * updateStoredVersion.
     */
    private static Boolean firstRun = null;
    private static Boolean versionChanged = null;
    private static String cpuAbi;
    /**
     * Created once at class load; it stays null when no main looper exists, and postToMainThread
     * then falls back to the thread pool.
     */
    private static Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) :
            null;

    private static Thread workerThread = null;

    /**
     * Returns the stored value when the preference store has one. Otherwise a ValueCapture job is
     * queued with the shared reference, and the reference is read only after enqueue returns, so
     * the job's value shows up only if it has run by then; otherwise the result is null.
     */
    public static String getStoredValue(Context context, SdkContext sdkContext) {
        context = context.getApplicationContext();

        final AtomicReference<String> result = new AtomicReference<String>(null);

        result.set(PreferenceStore.getInstance().getString(context, ApptimizeUtils.encodedStrings[35], null));

        if (result.get() == null) {
            PreferenceStore.getInstance().enqueue(context, new ValueCapture(result));
        }

        return result.get();
    }

    /**
     * The subject name of a signing certificate must contain all three of these tokens for
     * computeDebuggable to treat it as matching.
     */
    private static final Set<String> requiredCertTokens = new HashSet<String>(Arrays.asList(ApptimizeUtils.encodedStrings[52], ApptimizeUtils.encodedStrings[51], ApptimizeUtils.encodedStrings[50]));

    /**
     * The first call of either this method or hasVersionChanged computes both flags, so later
     * calls of both only read the cache.
     */
    public static boolean isFirstRun(final Context context, final SdkContext sdkContext) {
        if (ApptimizeUtils.firstRun == null) {
            updateStoredVersion(context, sdkContext);
        }
        return ApptimizeUtils.firstRun;
    }

    public static boolean hasVersionChanged(final Context context, final SdkContext sdkContext) {
        if (ApptimizeUtils.versionChanged == null) {
            updateStoredVersion(context, sdkContext);
        }
        return ApptimizeUtils.versionChanged;
    }

    /**
     * Compares "versionName versionCode" with the stored string; a missing stored value means
     * first run, and any difference, including a first run, counts as a version change.
     */
    private static void updateStoredVersion(final Context context, final SdkContext sdkContext) {
        // Set before the lookup so that a failed package lookup leaves both flags false instead of
        // null, which would make the callers' unboxing throw.
        ApptimizeUtils.firstRun = false;
        ApptimizeUtils.versionChanged = false;
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageInfo2(context, 0);
        }
        catch (PackageManager.NameNotFoundException | RuntimeException ex) {
            DebugLogger.logError(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[20], ex);
            return;
        }
        // For example, versionName "2.1" and versionCode 21 give "2.1 21".
        final String currentVersion = packageInfo.versionName + " " + packageInfo.versionCode;
        final String storedVersion = PreferenceStore.getInstance().getString(context, ApptimizeUtils.encodedStrings[21], null);
        ApptimizeUtils.firstRun = (storedVersion == null);
        if (storedVersion != null && currentVersion.equals(storedVersion)) {
            return;
        }
        ApptimizeUtils.versionChanged = true;
        PreferenceStore.getInstance().setString(context, ApptimizeUtils.encodedStrings[19], currentVersion);
    }

    public static String loadSetting(Context context) {
        return PreferenceStore.getInstance().getString(context, ApptimizeUtils.encodedStrings[37], null);
    }

    /**
     * The write goes through the store's queue rather than being made inline.
     */
    public static void saveSetting(Context context, String settings) {
        PreferenceStore.getInstance().enqueue(context, new SettingWriter(settings));
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * False when no activity can be found, as well as when it has no window focus.
     */
    public static boolean isActivityFocused(Context context) {
        final Activity currentActivity = getCurrentActivity(context);
        return currentActivity != null && currentActivity.hasWindowFocus();
    }

    /**
     * Tries the context itself, then the base of a ContextWrapper, and only then the reflective
     * lookup. A null result means none of these produced an activity.
     */
    public static Activity getCurrentActivity(Context context) {
        final boolean b = Apptimize.flowFlag != 0;
        if (context instanceof Activity) {
            return (Activity)context;
        }
        if (context instanceof ContextWrapper) {
            final Context baseContext = ((ContextWrapper)context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity)baseContext;
            }
        }
        // Loads a class by name, calls a static no-argument method on it, and reads a private
        // field that must hold a Map of records. The first record whose boolean field is false
        // supplies the returned activity.
        if (MethodHooks.isLollipop()) {
            try {
                final Class<?> forName = Class.forName(ApptimizeUtils.encodedStrings[29]);
                final Object invoke = forName.getMethod(ApptimizeUtils.encodedStrings[27]).invoke(null);
                final Field declaredField = forName.getDeclaredField(ApptimizeUtils.encodedStrings[26]);
                declaredField.setAccessible(true);
                final Object value = declaredField.get(invoke);
                if (value == null) {
                    return null;
                }
                final Map map = (Map)value;
                for (final Object next : map.values()) {
                    final Class<?> recordClass = next.getClass();
                    final Field flagField = recordClass.getDeclaredField(ApptimizeUtils.encodedStrings[22]);
                    flagField.setAccessible(true);
                    if (!flagField.getBoolean(next)) {
                        final Field activityField = recordClass.getDeclaredField(ApptimizeUtils.encodedStrings[28]);
                        activityField.setAccessible(true);
                        return (Activity)activityField.get(next);
                    }
                    if (b) {
                        break;
                    }
                }
            }
            catch (ClassNotFoundException ex) {
                // Unlike the other catches, this one does not return here, so control reaches the
                // final return null after the finally block.
                DebugLogger.logErrorLocal(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[25], ex);
            }
            catch (IllegalAccessException ex) {
                DebugLogger.logErrorLocal(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[34], ex);
                return null;
            }
            catch (InvocationTargetException ex) {
                DebugLogger.logErrorLocal(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[24], ex);
                return null;
            }
            catch (NoSuchFieldException ex) {
                DebugLogger.logErrorLocal(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[30], ex);
                return null;
            }
            catch (NoSuchMethodException ex) {
                DebugLogger.logErrorLocal(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[33], ex);
                return null;
            }
            catch (ClassCastException ex) {
                DebugLogger.logErrorLocal(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[23], ex);
                return null;
            }
            catch (NullPointerException ex) {
                DebugLogger.logErrorLocal(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[32], ex);
                return null;
            }
            catch (Exception ex) {
                DebugLogger.logErrorLocal(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[31], ex);
                return null;
            }
            finally {
                // Runs after every exit from the reflective block, including the returns inside
                // the loop and the catches.
                MethodHooks.stopManager();
            }
        }
        return null;
    }

    private static Boolean debuggable = null;

    /**
     * Synchronized so that the cached answer is computed at most once even with concurrent
     * callers.
     */
    public static synchronized boolean isDebuggable(final Context context, final SdkContext sdkContext) {
        if (ApptimizeUtils.debuggable == null) {
            ApptimizeUtils.debuggable = computeDebuggable(context, sdkContext);
        }
        return ApptimizeUtils.debuggable;
    }

    /**
     * The application's FLAG_DEBUGGABLE bit alone settles the answer. Otherwise each signing
     * certificate is parsed as X.509, and a subject name whose tokens include every required token
     * makes the result true. A failed lookup or a missing certificate factory gives false.
     */
    private static boolean computeDebuggable(final Context context, final SdkContext sdkContext) {
        final int s = Apptimize.flowFlag;
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageInfo2(context, PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException | RuntimeException ex) {
            DebugLogger.logErrorTagged(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[48], ex);
            return false;
        }
        CertificateFactory instance;
        try {
            instance = CertificateFactory.getInstance(ApptimizeUtils.encodedStrings[49]);
        }
        catch (CertificateException ex) {
            DebugLogger.logErrorTagged(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[46], ex);
            return false;
        }
        final Signature[] signatures = packageInfo.signatures;
        for (int i = 0; i < signatures.length; ++i) {
            try {
                final X509Certificate x509Certificate = (X509Certificate)instance.generateCertificate(new ByteArrayInputStream(signatures[i].toByteArray()));
                // The subject name is split into a set of tokens, and the check passes only when
                // none of the required tokens is absent.
                if (new HashSet<String>(Arrays.asList(x509Certificate.getSubjectX500Principal().getName().split(""))).containsAll(ApptimizeUtils.requiredCertTokens)) {
                    return true;
                }
                // A certificate that did not match is reported with its data when the package is
                // flagged debuggable and an SdkContext was given.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && sdkContext != null) {
                    sdkContext.getErrorReporter().report(ErrorCode.DEBUG_CERTIFICATE, new CertificateHolder(x509Certificate));
                }
            }
            catch (CertificateException ex) {
                // A signature that cannot be parsed is only logged as a warning, and the loop goes
                // on to the next one.
                DebugLogger.logWarning(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[47], ex);
            }
            if (s != 0) {
                break;
            }
        }
        return false;
    }

    /**
     * An explicit name in the options wins. Otherwise the model name is followed by the first six
     * characters of deviceId, so deviceId must be at least six characters long.
     */
    public static String getDeviceName(final ApptimizeOptions apptimizeOptions, final String deviceId) {
        if (apptimizeOptions.getDeviceName() != null) {
            return apptimizeOptions.getDeviceName();
        }
        return Build.MODEL + " " + deviceId.substring(0, 6);
    }

    /**
     * Two entries are constant strings from the table; the others are the OS release, the given
     * debuggable flag and the app's version name. A JSON failure is passed on to the caller.
     */
    public static JSONObject buildDeviceInfo(final Context context, final boolean debuggable) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put(ApptimizeUtils.encodedStrings[8], ApptimizeUtils.encodedStrings[14]);
        jsonObject.put(ApptimizeUtils.encodedStrings[13], ApptimizeUtils.encodedStrings[11]);
        jsonObject.put(ApptimizeUtils.encodedStrings[9], Build.VERSION.RELEASE);
        jsonObject.put(ApptimizeUtils.encodedStrings[10], debuggable);
        jsonObject.put(ApptimizeUtils.encodedStrings[12], getAppVersionName(context));
        return jsonObject;
    }

    /**
     * Cached after the first call. Below API 21 it uses Build.CPU_ABI; from API 21 it uses the
     * first, most preferred entry of Build.SUPPORTED_ABIS.
     */
    public static String getCpuAbi() {
        final boolean b = Apptimize.flowFlag != 0;
        if (ApptimizeUtils.cpuAbi != null) {
            return ApptimizeUtils.cpuAbi;
        }
        if (Build.VERSION.SDK_INT < 21) {
            ApptimizeUtils.cpuAbi = Build.CPU_ABI;
            if (!b) {
                return ApptimizeUtils.cpuAbi;
            }
        }
        ApptimizeUtils.cpuAbi = Build.SUPPORTED_ABIS[0];
        return ApptimizeUtils.cpuAbi;
    }

    /**
     * True only when the ABI starts with the first prefix, is not exactly the excluded name, and
     * is not in the x86 family.
     */
    public static boolean isArmOnly() {
        final String cpuAbi = getCpuAbi();
        if (!cpuAbi.startsWith(ApptimizeUtils.encodedStrings[4])) {
            return false;
        }
        if (cpuAbi.equals(ApptimizeUtils.encodedStrings[3])) {
            return false;
        }
        if (isX86Family()) {
            return false;
        }
        return true;
    }

    /**
     * Matches either one exact ABI name or a prefix, both taken from the string table.
     */
    public static boolean isX86Family() {
        final String cpuAbi = getCpuAbi();
        return cpuAbi.equals(ApptimizeUtils.encodedStrings[7]) || cpuAbi.startsWith(ApptimizeUtils.encodedStrings[6]);
    }

    public static boolean isArm64Abi() {
        return getCpuAbi().endsWith(ApptimizeUtils.encodedStrings[36]);
    }

    public static boolean isMipsAbi() {
        return getCpuAbi().equals(ApptimizeUtils.encodedStrings[38]);
    }

    /**
     * On the main thread the runnable runs inline and the method returns. From any other thread it
     * runs on a new ClipDataThread, and the caller blocks until that thread ends.
     */
    public static void runOnUiThreadAndWait(final Context context, final ClipData clipData, final String label) {
        final boolean b = Apptimize.flowFlag != 0;
        final ClipDataRunnable target = new ClipDataRunnable(context, clipData, label);
        if (isMainThread()) {
            target.run();
            if (!b) {
                return;
            }
        }
        final Thread thread = new ClipDataThread(target, label);
        thread.start();
        try {
            thread.join();
        }
        catch (InterruptedException ex) {
            DebugLogger.logInfoTagged(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[17] + label + ApptimizeUtils.encodedStrings[18]);
            // Thread.interrupted() clears the interrupt status after the log, so the caller
            // returns normally without seeing an interrupt.
            Thread.interrupted();
        }
    }

    /**
     * Compares the package's default process name with the name of the current process; a lookup
     * failure, or an empty current name, gives false.
     */
    public static boolean isMainProcess(final Context context) {
        try {
            return getPackageInfo2(context, 0).applicationInfo.processName.equals(getCurrentProcessName(context));
        }
        catch (PackageManager.NameNotFoundException | RuntimeException ex) {
            DebugLogger.logErrorTagged(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[16]);
            return false;
        }
    }

    /**
     * True as soon as any activity declares a process other than the application's. A failed
     * lookup also returns true.
     */
    public static boolean hasSeparateProcessActivity(final Context context) {
        final int s = Apptimize.flowFlag;
        try {
            final PackageInfo packageInfo = getPackageInfo2(context, PackageManager.GET_ACTIVITIES);
            final ActivityInfo[] activities = packageInfo.activities;
            for (int length = activities.length, i = 0; i < length; ++i) {
                if (!activities[i].processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
                if (s != 0) {
                    break;
                }
            }
            return false;
        }
        catch (PackageManager.NameNotFoundException | RuntimeException ex) {
            DebugLogger.logErrorTagged(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[15]);
            return true;
        }
    }

    /**
     * Finds the running-process entry whose pid is this process's pid. An empty string means that
     * the list was unavailable or had no match.
     */
    public static String getCurrentProcessName(final Context context) {
        final boolean b = Apptimize.flowFlag != 0;
        final List runningAppProcesses = ((ActivityManager)context.getSystemService(ApptimizeUtils.encodedStrings[1])).getRunningAppProcesses();
        if (runningAppProcesses == null) {
            DebugLogger.logWarningTagged(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[0]);
            return "";
        }
        final Iterator<Object> iterator = runningAppProcesses.iterator();
        while (iterator.hasNext()) {
            final ActivityManager.RunningAppProcessInfo processInfo = (ActivityManager.RunningAppProcessInfo)iterator.next();
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
            if (b) {
                break;
            }
        }
        DebugLogger.logWarningTagged(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[2]);
        return "";
    }

    /**
     * Matches services by their exact class name and returns the process declared for that
     * service. An empty string comes back when nothing matches and also when the lookup fails.
     */
    public static String getServiceProcessName(final Context context, final String serviceName) {
        final boolean b = Apptimize.flowFlag != 0;
        try {
            final PackageInfo packageInfo = getPackageInfo2(context, PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (final ServiceInfo service : packageInfo.services) {
                    if (service.name != null && service.name.equals(serviceName)) {
                        return service.processName;
                    }
                    if (b) {
                        break;
                    }
                }
            }
            DebugLogger.logWarningTagged(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[44] + serviceName + ApptimizeUtils.encodedStrings[43]);
            return "";
        }
        catch (PackageManager.NameNotFoundException | RuntimeException ex) {
            DebugLogger.logErrorTagged(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[45]);
            return "";
        }
    }

    /**
     * On failure it returns a fixed fallback string from the table instead of null.
     */
    public static String getAppVersionName(Context context) {
        try {
            return getPackageInfo2(context, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException | RuntimeException ex) {
            DebugLogger.logError(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[41], ex);
            return ApptimizeUtils.encodedStrings[42];
        }
    }

    /**
     * Capitalizes only a lowercase first letter of the manufacturer and leaves the rest unchanged;
     * it assumes the manufacturer string is non-empty.
     */
    public static String getDeviceDescription() {
        String manufacturer = Build.MANUFACTURER;
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isActivityExplicitlyEnabled(final Activity activity) {
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    /**
     * Posts to the main looper when one exists and otherwise submits the same runnable to the
     * shared executor.
     */
    public static void postToMainThread(final ApptimizeTask counter) {
        final Runnable runnable = new CounterTask(counter);
        if (ApptimizeUtils.mainHandler != null) {
            ApptimizeUtils.mainHandler.post(runnable);
            if (Apptimize.flowFlag == 0) {
                return;
            }
        }
        ThreadPools.executor.submit(runnable);
    }

    /**
     * Builds a fixed subdirectory under the app's external files directory and creates it if it is
     * missing. The result of mkdirs is not checked.
     */
    public static File getExternalFilesDirectory(final Context context) {
        // Disk writes are allowed for this thread only during the mkdirs call, and the finally
        // block restores the previous policy even if the call throws.
        final StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
        File file;
        try {
            file = new File(context.getExternalFilesDir(null), ApptimizeUtils.encodedStrings[5]);
            file.mkdirs();
        }
        finally {
            StrictMode.setThreadPolicy(allowThreadDiskWrites);
        }
        return file;
    }

    public static void tagThreadStats() {
        // The long thread id is narrowed to int before it is used as the traffic stats tag.
        int id = (int)Thread.currentThread().getId();
        final boolean b = Apptimize.flowFlag != 0;
        // Move tags out of the range -256..-1 before applying them.
        while (id >= -256 && id <= -1) {
            // For example, id -256 becomes -156, then -56, then 44, which ends the loop; ids
            // outside the range are left unchanged.
            id += 100;
            if (b) {
                break;
            }
        }
        TrafficStats.setThreadStatsTag(id);
    }

    /**
     * Appends the separator only between elements, so ["a", "b", "c"] with "," gives "a,b,c", one
     * element gives that element alone, and an empty collection gives "".
     */
    public static String joinStrings(final Collection<String> collection, final String separator) {
        final boolean b = Apptimize.flowFlag != 0;
        final StringBuilder sb = new StringBuilder();
        final Iterator<String> iterator = collection.iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next());
            if (!iterator.hasNext()) {
                continue;
            }
            sb.append(separator);
            if (b) {
                break;
            }
        }
        return sb.toString();
    }

    public static Date toDate(final Long n) {
        return new TimestampDate(n);
    }

    /**
     * When the countdown is positive, each call decrements it, and the call that brings it to zero
     * throws instead of querying the package manager. For example, a start of 3 lets two calls
     * through and fails the third; later calls see 0 and pass straight through.
     */
    public static PackageInfo getPackageInfo2(final Context context, final int flags) throws PackageManager.NameNotFoundException {
        if (FeatureFlags.packageInfoFailureCountdown > 0 && --FeatureFlags.packageInfoFailureCountdown == 0) {
            DebugLogger.logDebugLocal(ApptimizeUtils.TAG, ApptimizeUtils.encodedStrings[39]);
            throw new RuntimeException(ApptimizeUtils.encodedStrings[40]);
        }
        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }

}
