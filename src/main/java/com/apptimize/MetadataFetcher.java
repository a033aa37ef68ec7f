package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Downloads the metadata: keeps the state of the download in the metadata flags, counts
 * the requests under way, processes each response into the metadata cache, and tells the
 * registered callbacks.
 */
class MetadataFetcher implements MetadataRegistrar {
    static final String TAG = MetadataFetcher.class.getSimpleName();

    final SdkContext settings;
    final MetadataSource store;
    ResponseFilter responseFilter;
    private final ApiClient apiClient;
    private final NetworkState network;
    private final List<String> urls;
    // Nothing is up to date until a download succeeds.
    private final EnumSet<MetadataFlag> flags = EnumSet.of(MetadataFlag.OUTDATED);
    private MetadataCallbackAdapter callbacks;
    // The fetcher's tasks run one after the other.
    private final TaskQueue tasks = new TaskQueue(ThreadPools.executor);
    int pending;
    boolean lastSucceeded;

    private static MetadataFetcher instance;

    static synchronized MetadataFetcher getInstance() {
        return instance;
    }

    MetadataFetcher(SdkContext settings, MetadataSource store, ApiClient apiClient, NetworkState network, String appKey) {
        this.settings = settings;
        this.store = store;
        this.apiClient = apiClient;
        this.network = network;
        this.urls = Collections.singletonList("/metadata/" + appKey);
        synchronized (MetadataFetcher.class) {
            instance = this;
        }
    }

    @Override
    public void register(MetadataCallbackAdapter callbacks) {
        synchronized (this) {
            this.callbacks = callbacks;
        }
        callbacks.onFlagsChanged(getFlags());
    }

    synchronized EnumSet<MetadataFlag> getFlags() {
        return EnumSet.copyOf(flags);
    }

    // Sets or clears each flag given, as pairs of a flag and its value.
    void setFlags(Object... pairs) {
        MetadataCallbackAdapter listener;
        EnumSet<MetadataFlag> current;
        synchronized (this) {
            for (int i = 0; i < pairs.length; i += 2) {
                if ((Boolean) pairs[i + 1]) {
                    flags.add((MetadataFlag) pairs[i]);
                } else {
                    flags.remove((MetadataFlag) pairs[i]);
                }
            }
            listener = callbacks;
            current = EnumSet.copyOf(flags);
        }
        if (listener != null) {
            listener.onFlagsChanged(current);
        }
    }

    boolean isConnected() {
        return !network.isOffline();
    }

    // Metadata downloaded before is used while there is no connection.
    void useCachedMetadata() {
        if (store.getSessionData() != null) {
            onMetadataChanged();
        }
    }

    // Starts the download, from the cache while there is no connection.
    void start() {
        tasks.post(new ExperimentStartTask(this, settings));
    }

    void scheduleFetch() {
        setFlags(MetadataFlag.DOWNLOADING, true);
        tasks.post(new UploadUrlsTask(this, urls, apiClient, String.valueOf(urls.hashCode())));
    }

    // Downloads again what was kept.
    void refresh() {
        tasks.post(new RefreshTask(this));
    }

    synchronized void beforeRequest() {
        pending++;
    }

    void handleUploadResponse(JSONObject data, HttpURLConnection connection, String urlsHash) {
        setFlags(MetadataFlag.PROCESSING, true);
        new ResponseProcessTask(this, data, connection, urlsHash).run();
    }

    // A request has ended; when none is left, the download's flags are settled: only a download that
    // succeeded while connected (not one that the offline SDK skipped) clears OUTDATED.
    void completeUpload(boolean succeeded) {
        boolean done;
        synchronized (this) {
            pending--;
            lastSucceeded = succeeded;
            done = pending == 0;
        }
        if (done) {
            setFlags(MetadataFlag.DOWNLOADING, false, MetadataFlag.PROCESSING, false, MetadataFlag.OUTDATED,
                    !succeeded || !isConnected());
        }
    }

    void onMetadataChanged() {
        MetadataCallbackAdapter listener;
        synchronized (this) {
            listener = callbacks;
        }
        if (listener != null) {
            listener.onMetadataChanged();
        }
    }
}
