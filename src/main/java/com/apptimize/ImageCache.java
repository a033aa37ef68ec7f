/*
 * Turns the keyed items of an experiment into image URIs, fetches the images it does not yet hold
 * and keeps each one as a drawable mapped to and from its URI. resolveUris runs each item whose
 * key has a decoder through that decoder, and all decoders report URIs into one shared tracker.
 * fetchUris then sends each missing URI, by scheme, to the activity listener or the bitmap loader,
 * or drops it. Results come back through onImageReceived or deliverLoadedBitmap, which store the
 * drawable and take the URI out of the pending set. Each fetch gets a new request number, and the
 * completion task is posted only once the pending set of the latest number is empty.
 */
package com.apptimize;

// Resolves the image URIs referenced by experiment items, loads them and keeps them as drawables keyed by URI.
public class ImageCache implements com.apptimize.LifecycleHandler, com.apptimize.ExperimentLifecycle {
    private static final String[] stringTable;
    private final android.content.Context appContext;
    private final com.apptimize.ActivityTracker taskRunner;
    /* package */  java.util.Map<java.net.URI, android.graphics.drawable.Drawable> drawables = new java.util.HashMap();
    /* package */  java.util.Map<android.graphics.drawable.Drawable, java.net.URI> drawableUris = new java.util.WeakHashMap();
    /**
     * URIs of the current request that still await an image; fetchUris resets it, and
     * onRequestDone posts completion only when it is empty.
     */
    private java.util.Set<java.net.URI> pendingUris = new java.util.HashSet();
    /**
     * Request number under which a listener-routed URI was asked for, so that onImageReceived can
     * pass the matching number to deliverBitmap.
     */
    private java.util.Map<java.net.URI, java.lang.Integer> uriRequestIds = new java.util.HashMap();
    /* package */  java.util.Map<java.lang.Integer, java.util.List<com.apptimize.CompletionCallback>> callbacksById = new java.util.concurrent.ConcurrentHashMap();
    /* package */  final com.apptimize.SdkContext config;
    /* package */  com.apptimize.ActivityMonitor listener;
    private java.util.Map<java.lang.String, com.apptimize.Decoder> decoders;
    final com.apptimize.DiskCache diskCache = new com.apptimize.DiskCache(this);
    private com.apptimize.DrawableUriTracker resultHolder;
    /**
     * Raised by one on every fetchUris; onRequestDone ignores any number other than the current
     * one.
     */
    private int requestCounter = 0;
    /* package */  final com.apptimize.BitmapLoader bitmapLoader;
    /* package */  com.apptimize.EventQueue fetchDispatcher;
    /* package */  com.apptimize.RemoteLogger sourceHandler;
    public static int debugFlag;
    private static final java.util.Set<java.lang.String> supportedKeys;
    /* package */  final static java.lang.String logTag;
    
    public static boolean isKnownKey(java.lang.String key) {
        return com.apptimize.ImageCache.supportedKeys.contains(key);
    }
    
    /**
     * Parses the string and removes that URI from the disk cache; a malformed string is only
     * logged.
     */
    private void evictUri(java.lang.String maybeUri) {
        java.net.URI uri = null;
        try {
            uri = new java.net.URI(maybeUri);
        }
        catch (java.net.URISyntaxException e) {
            com.apptimize.DebugLogger.logWarningTagged(com.apptimize.ImageCache.logTag, com.apptimize.ImageCache.stringTable[24], e);
        }
        if (uri != null) {
            this.diskCache.remove(uri);
        }
    }
    
    /**
     * Checks that it is on the dispatcher's thread, then fetches the single parsed URI as a
     * one-element request whose completion goes to a UriCallback.
     */
    private void loadUri(java.lang.String maybeUri) {
        java.net.URI uri = null;
        this.config.getDispatcher().checkThread();
        try {
            uri = new java.net.URI(maybeUri);
        }
        catch (java.net.URISyntaxException e) {
            com.apptimize.DebugLogger.logWarningTagged(com.apptimize.ImageCache.logTag, com.apptimize.ImageCache.stringTable[3], e);
        }
        if (uri != null) {
            java.util.List<java.net.URI> uriList = new java.util.LinkedList<java.net.URI>();
            uriList.add(uri);
            this.fetchUris(uriList, new com.apptimize.UriCallback(this));
        }
    }
    
    @Override
    public long getCacheSize() {
        return 0l;
    }
    
    @Override
    public void initialize() {
    }
    
    @Override
    public void onStop() {
    }
    
    @Override
    public void onDestroy() {
    }
    
    public ImageCache(android.content.Context appContext, com.apptimize.ActivityTracker taskRunner, java.util.concurrent.ExecutorService executor, com.apptimize.NetworkState network, com.apptimize.SdkContext config) {
        this.appContext = appContext.getApplicationContext();
        this.taskRunner = taskRunner;
        this.config = config;
        try {
            // If either method lookup fails, the error is logged and the handler fields not yet
            // assigned stay null.
            this.fetchDispatcher = new com.apptimize.EventRequestBuilder(this).register(com.apptimize.ImageCache.stringTable[25], com.apptimize.ImageCache.class.getDeclaredMethod("", java.lang.String.class)).build(config.getDispatcher());
            this.sourceHandler = new com.apptimize.RemoteLoggerBuilder(this).register(com.apptimize.ImageCache.stringTable[26], com.apptimize.ImageCache.class.getDeclaredMethod("", java.lang.String.class)).build(config.getDispatcher());
        }
        catch (java.lang.NoSuchMethodException e) {
            com.apptimize.DebugLogger.logErrorTagged(com.apptimize.ImageCache.logTag, com.apptimize.ImageCache.stringTable[27], e);
        }
        // The loader shares this cache's disk cache and reports finished bitmaps through a
        // LoaderCallback bound to this instance.
        this.bitmapLoader = new com.apptimize.BitmapLoader(new com.apptimize.LoaderCallback(this), appContext, executor, network, this.diskCache);
        this.resultHolder = new com.apptimize.DrawableUriTracker(this);
        this.decoders = new java.util.HashMap();
        // Each supported key gets its own decoder, but all of them feed the same resultHolder, so
        // resolveUris reads URIs from every key in one place.
        for (java.lang.String key : com.apptimize.ImageCache.supportedKeys) {
            this.decoders.put(key, com.apptimize.Decoder.create(this.resultHolder));
        }
    }
    
    public android.content.res.Resources getResources() {
        return this.appContext.getResources();
    }
    
    public void setListener(com.apptimize.ActivityMonitor listener) {
        this.listener = listener;
    }
    
    /**
     * Converts only when obj is an instance of the converter's source type; otherwise it throws
     * JSONException so the caller can try another converter. For example, a converter whose source
     * type is String, given an Integer, throws.
     */
    private static <S, T> void convertValue(com.apptimize.Converter<S, T> converter, java.lang.Object obj) throws org.json.JSONException {
        com.apptimize.DebugLogger.logDebugLocal(com.apptimize.ImageCache.logTag, com.apptimize.ImageCache.stringTable[1] + converter + com.apptimize.ImageCache.stringTable[0] + obj);
        if (converter.getSourceType().isInstance(obj)) {
            converter.convert(converter.getSourceType().cast(obj));
            return;
        }
        throw new org.json.JSONException(com.apptimize.ImageCache.stringTable[2] + obj);
    }
    
    /**
     * Synchronized because resultHolder is shared: it is cleared first, filled by the decoders,
     * and read at the end.
     */
    private synchronized java.util.List<java.net.URI> resolveUris(java.util.List<com.apptimize.LoggableItem> items) {
        java.util.List<com.apptimize.Item> distinctItems = com.apptimize.LoggableItem.expandAll(items);
        this.resultHolder.clearUris();
        try {
            for (com.apptimize.Item item : distinctItems) {
                // Items that have no key, or whose key has no decoder, add no URIs.
                if (!(item instanceof com.apptimize.KeyedItem) || !this.decoders.containsKey(((com.apptimize.KeyedItem)item).getKey())) {
                    continue;
                }
                com.apptimize.Decoder decoder = this.decoders.get(((com.apptimize.KeyedItem)item).getKey());
                try {
                    com.apptimize.ImageCache.convertValue(decoder, ((com.apptimize.KeyedItem)item).getValue());
                }
                catch (org.json.JSONException conversionError) {
                    // On a type mismatch, a converter for the item's declared value type is tried;
                    // if there is none, the first error is logged and the loop moves on to the
                    // next item.
                    com.apptimize.Converter stringConverter = decoder.converterFor(((com.apptimize.KeyedItem)item).getValueType());
                    try {
                        if (stringConverter != null) {
                            com.apptimize.ImageCache.convertValue(stringConverter, ((com.apptimize.KeyedItem)item).getValue());
                            continue;
                        }
                    }
                    catch (org.json.JSONException retryError) {
                        throw retryError;
                    }
                    com.apptimize.DebugLogger.logWarningTagged(com.apptimize.ImageCache.logTag, com.apptimize.ImageCache.stringTable[5], conversionError);
                }
            }
        }
        catch (org.json.JSONException | com.apptimize.ConfigException e) {
            // A JSONException from the retry or a ConfigException ends the whole scan, yet the
            // URIs gathered before it are still returned.
            com.apptimize.DebugLogger.logWarningTagged(com.apptimize.ImageCache.logTag, com.apptimize.ImageCache.stringTable[6], e);
        }
        com.apptimize.DebugLogger.logDebugLocal(com.apptimize.ImageCache.logTag, com.apptimize.ImageCache.stringTable[4] + this.resultHolder.getUris());
        return this.resultHolder.getUris();
    }
    
    /**
     * With no URIs the callback runs at once on the calling thread, and no request number is used.
     */
    public void load(java.util.List<com.apptimize.LoggableItem> items, com.apptimize.CompletionCallback fetchCallback) {
        java.util.List<java.net.URI> uriList = this.resolveUris(items);
        if (uriList.isEmpty()) {
            fetchCallback.onComplete();
            return;
        }
        this.fetchUris(uriList, fetchCallback);
    }
    
    /**
     * Each call starts a new request: the pending URIs and callbacks of any earlier request are
     * dropped, so an older caller's callback is no longer held here.
     */
    private synchronized void fetchUris(java.util.List<java.net.URI> uris, com.apptimize.CompletionCallback callback) {
        ++this.requestCounter;
        this.pendingUris.clear();
        this.callbacksById.clear();
        for (java.net.URI uri : uris) {
            if (this.drawables.containsKey(uri)) {
                continue;
            }
            com.apptimize.DebugLogger.logDebugTagged(com.apptimize.ImageCache.logTag, com.apptimize.ImageCache.stringTable[8] + uri);
            // Added before the scheme check and removed again for schemes that cannot be served,
            // so pendingUris ends up holding only URIs whose image is on its way.
            this.pendingUris.add(uri);
            java.lang.String scheme = uri.getScheme();
            if (scheme.equals(com.apptimize.ImageCache.stringTable[9])) {
                // Without a listener this scheme cannot be served, so the URI is not awaited.
                if (this.listener == null) {
                    this.pendingUris.remove(uri);
                    continue;
                }
                this.uriRequestIds.put(uri, this.requestCounter);
                this.listener.requestImage(uri);
                continue;
            }
            if (scheme.equals(com.apptimize.ImageCache.stringTable[7]) || scheme.equals(com.apptimize.ImageCache.stringTable[10])) {
                // The URI stays pending until the loader hands its bitmap back through
                // deliverLoadedBitmap.
                this.bitmapLoader.load(uri, this.requestCounter);
                continue;
            }
            if (scheme.equals(com.apptimize.ImageCache.stringTable[12])) {
                this.pendingUris.remove(uri);
                continue;
            }
            com.apptimize.DebugLogger.logWarningLocal(com.apptimize.ImageCache.logTag, com.apptimize.ImageCache.stringTable[11] + uri);
            this.pendingUris.remove(uri);
        }
        this.callbacksById.put(this.requestCounter, new java.util.ArrayList());
        this.callbacksById.get(this.requestCounter).add(callback);
        // Checked right away so that a request with nothing pending completes without waiting; for
        // example, three URIs already in drawables leave pendingUris empty, and the completion
        // task is posted now.
        this.onRequestDone(this.requestCounter);
    }
    
    private synchronized void onRequestDone(int requestNum) {
        // A late result from an older request is ignored here: if request 4 has started when
        // request 3's image arrives, 3 != 4 returns early, though cacheBitmap has still stored the
        // image.
        if (requestNum != this.requestCounter) return;
        if (!this.pendingUris.isEmpty()) return;
        // Completion is handed to taskRunner instead of running inline, and the disk cache is
        // committed once all of the request's images are in.
        this.taskRunner.post(new com.apptimize.BatchCompletionTask(this, requestNum));
        this.diskCache.commit();
    }
    
    /**
     * Wraps the bitmap with the app's resources, stores it in both maps, drops the URI's disk
     * cache entry and marks the URI as no longer pending.
     */
    private synchronized void cacheBitmap(java.net.URI uri, android.graphics.Bitmap bitmap) {
        android.graphics.drawable.BitmapDrawable drawable = new android.graphics.drawable.BitmapDrawable(this.appContext.getResources(), bitmap);
        this.diskCache.remove(uri);
        this.drawables.put(uri, drawable);
        this.drawableUris.put(drawable, uri);
        this.pendingUris.remove(uri);
    }
    
    private synchronized void deliverBitmap(java.net.URI uri, android.graphics.Bitmap bitmap, int requestNum) {
        com.apptimize.DebugLogger.logInfoTagged(com.apptimize.ImageCache.logTag, com.apptimize.ImageCache.stringTable[20] + uri);
        this.cacheBitmap(uri, bitmap);
        this.onRequestDone(requestNum);
    }
    
    private byte[] decodeDataUri(java.lang.String rawUri) throws java.io.IOException {
        // Only strings that begin with the expected prefix are accepted, and the text after the
        // prefix is Base64-decoded; anything else raises IOException.
        if (rawUri.startsWith(com.apptimize.ImageCache.stringTable[21])) {
            return com.apptimize.Base64Decoder.decode(rawUri.substring(com.apptimize.ImageCache.stringTable[22].length()));
        }
        throw new java.io.IOException(com.apptimize.ImageCache.stringTable[23] + rawUri);
    }
    
    /**
     * Decodes the image data and URI from the update and delivers the bitmap only for a URI that
     * has a recorded request number; other URIs are logged and never reach drawables. Each parse
     * or decode failure is logged and the update is skipped.
     */
    public void onImageReceived(org.json.JSONObject update) {
        try {
            byte[] rawData = this.decodeDataUri(update.getString(com.apptimize.ImageCache.stringTable[18]));
            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(rawData, 0, rawData.length);
            java.net.URI uri = new java.net.URI(update.getString(com.apptimize.ImageCache.stringTable[16]));
            // The raw bytes go into the disk cache before it is known whether the URI was
            // requested.
            this.diskCache.put(uri, rawData);
            if (this.uriRequestIds.containsKey(uri)) {
                this.deliverBitmap(uri, bitmap, this.uriRequestIds.get(uri).intValue());
                return;
            }
            com.apptimize.DebugLogger.logInfoTagged(com.apptimize.ImageCache.logTag, com.apptimize.ImageCache.stringTable[17] + uri);
        }
        catch (org.json.JSONException e) {
            com.apptimize.DebugLogger.logInfoLocal(com.apptimize.ImageCache.logTag, com.apptimize.ImageCache.stringTable[15], e);
        }
        catch (java.io.IOException e) {
            com.apptimize.DebugLogger.logInfoLocal(com.apptimize.ImageCache.logTag, com.apptimize.ImageCache.stringTable[13], e);
        }
        catch (java.net.URISyntaxException e) {
            com.apptimize.DebugLogger.logInfoLocal(com.apptimize.ImageCache.logTag, com.apptimize.ImageCache.stringTable[14], e);
        }
    }
    
    @Override
    public void accept(com.apptimize.ProcessingMode requestKind, com.apptimize.ExperimentData experiment, com.apptimize.CompletionCallback callback) {
        // FETCH runs the asynchronous path, and the callback fires when the request completes.
        if (requestKind == com.apptimize.ProcessingMode.FETCH) {
            this.load(experiment.getItems(), callback);
        }
        else if (requestKind == com.apptimize.ProcessingMode.LOCAL) {
            // LOCAL loads each resolved URI synchronously from the loader and caches it; the
            // callback runs even when a load fails.
            for (java.net.URI uri : this.resolveUris(experiment.getItems())) {
                android.graphics.Bitmap bitmap = this.bitmapLoader.loadImmediately(uri);
                if (bitmap == null) {
                    com.apptimize.DebugLogger.logWarningLocal(com.apptimize.ImageCache.logTag, java.lang.String.format(com.apptimize.ImageCache.stringTable[19], uri));
                    // stops at the first image that cannot be loaded
                    break;
                }
                this.cacheBitmap(uri, bitmap);
            }
            callback.onComplete();
        }
        else {
            // Any other mode completes at once without touching the cache.
            callback.onComplete();
        }
    }
    
    /**
     * Each call returns a new resolver bound to this cache.
     */
    public com.apptimize.DrawableUriResolver createTask() {
        return new com.apptimize.ResolverImpl(this);
    }
    
    /**
     * True only if every resolved URI has a drawable, so an item list that yields no URIs counts
     * as cached; resolveUris runs under the same lock.
     */
    public synchronized boolean isCached(java.util.List<com.apptimize.LoggableItem> items) {
        for (java.net.URI uri : this.resolveUris(items)) {
            if (!this.drawables.containsKey(uri)) {
                return false;
            }
        }
        return true;
    }
    
    // lets the bitmap loader callback deliver a loaded bitmap to this cache
    static void deliverLoadedBitmap(com.apptimize.ImageCache cache, java.net.URI uri, android.graphics.Bitmap bitmap, int requestNum) {
        cache.deliverBitmap(uri, bitmap, requestNum);
    }
    
    static {
        String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] table = new String[28];
        // each entry is stored XOR-masked with a repeating five-value mask
        for (int index = 0; index < table.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 78;
                        break;
                    case 1:
                        mask = 42;
                        break;
                    case 2:
                        mask = 18;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    default:
                        mask = 62;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            // Interning lets equal strings from the table share one instance.
            table[index] = new String(chars).intern();
        }
        stringTable = table;
        logTag = com.apptimize.ImageCache.class.getSimpleName();
        // An unmodifiable view, so the key set cannot be changed through this field after class
        // initialization.
        supportedKeys = java.util.Collections.unmodifiableSet(new com.apptimize.DrawableHostMarker());
    }
    
}
