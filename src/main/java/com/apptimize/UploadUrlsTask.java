/*
 * Requests a config for each URL in the list in order. For each URL it logs the address, calls
 * owner.beforeRequest, and then issues the request. Each response goes to a new
 * HttpResponseHandler built with this task, which gives it access to owner, apiClient and
 * urlsHash.
 */
package com.apptimize;

import java.util.List;

/**
 * A Runnable that requests each of the given URLs.
 * @see ApptimizeTask
 */
class UploadUrlsTask extends ApptimizeTask {

    final MetadataFetcher owner;
    final List urls;
    final ApiClient apiClient;
    final String urlsHash;

    UploadUrlsTask(final MetadataFetcher owner,
                          final List urls,
                          final ApiClient apiClient,
                          final String urlsHash) {
        this.owner = owner;
        this.urls = urls;
        this.apiClient = apiClient;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        // Experiment.flag is read once before the loop; while it is true, only the first URL is
        // requested.
        boolean flag = Experiment.flag;
        for (String downloadUrl : (List<String>)urls) {
            DebugLogger.logDebugTagged(MetadataFetcher.TAG, uploadStrings + downloadUrl);
            // beforeRequest runs before each request rather than once for the whole batch, so the
            // owner sees one call per URL.
            owner.beforeRequest();
            apiClient.requestConfig(downloadUrl, "", new HttpResponseHandler(this));
            if (flag) {
                break;
            }
        }
    }

    /**
     * Each character is XORed with a key picked by its index mod 5, e.g. index 1 uses 0x35 and
     * index 8 uses 0x0f.
     */
    private static final String uploadStrings;
    static {
        // decode the XOR-masked string
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch(i % 5) {
                default:
                    chars[i] ^= 0x2f;
                    break;
                case 0:
                    chars[i] ^= 0x7;
                    break;
                case 1:
                    chars[i] ^= 0x35;
                    break;
                case 2:
                    chars[i] ^= 0x3e;
                    break;
                case 3:
                    chars[i] ^= 0xf;
                    break;
            }
        }
        uploadStrings = new String(chars).intern();
    }

}
