/*
 * Processes one metadata response for the fetcher. run lets an optional response filter inspect
 * the JSON first and, if the filter says to skip, ends the upload as failed. Otherwise it builds a
 * ViewEvent from the JSON, reads one response header, and saves the event with the URLs hash and
 * the header through the store, passing a MetadataSaveCallback. JSON and evaluation errors are
 * logged and also end the upload as failed.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ResponseProcessTask extends Counter {

    final String urlsHash;
    final JSONObject response;
    final MetadataFetcher fetcher;
    final HttpURLConnection httpURLConnection;
    /**
     * Indexes 0 and 3 are the error messages for evaluation and JSON failures, index 1 is the
     * debug message, and index 2 is the header name read from the connection.
     */
    private static final String[] literals;

    // Decodes the obfuscated string literals.
    static {
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int k = 0; k < encoded.length; k++) {
            char[] chars = encoded[k].toCharArray();
            int l = 0;
            for (int j = chars.length; j > l; ) {
                char c = chars[l];
                int delta = 0;
                switch (l % 5) {
                    case 0:
                        delta = 112;
                        break;
                    case 1:
                        delta = 34;
                        break;
                    case 2:
                        delta = 8;
                        break;
                    case 3:
                        delta = 91;
                        break;
                    default:
                        delta = 116;
                        break;
                }
                chars[l] = (char) (c ^ delta);
                l++;
            }
            decoded[k] = (new String(chars)).intern();
        }
        literals = decoded;
    }

    ResponseProcessTask(MetadataFetcher fetcher, JSONObject response,
                        HttpURLConnection httpURLConnection, String urlsHash) {
        this.fetcher = fetcher;
        this.response = response;
        this.httpURLConnection = httpURLConnection;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        try {
            if (fetcher.responseFilter != null) {
                fetcher.responseFilter.inspect(response);
                // shouldSkip is checked right after inspect, so it answers for this response.
                if (fetcher.responseFilter.shouldSkip()) {
                    fetcher.completeUpload(false);
                    return;
                }
            }
            ViewEvent event = ViewEvent.fromJson(response, fetcher.settings);
            // getHeaderField returns null when the header is missing, and that null is then passed
            // on to save.
            String header = httpURLConnection.getHeaderField(literals[2]);
            DebugLogger.logDebugTagged(MetadataFetcher.TAG, literals[1]);
            // This path makes no completeUpload call itself; the callback is given this task.
            fetcher.store.save(event, urlsHash, header, new MetadataSaveCallback(this));
        } catch (JSONException jsonException) {
            DebugLogger.logError(MetadataFetcher.TAG, literals[3],
                    jsonException);
            fetcher.completeUpload(false);
        } catch (EvaluationException evaluationException) {
            DebugLogger.logError(MetadataFetcher.TAG, literals[0],
                    evaluationException);
            fetcher.completeUpload(false);
        }
    }
}
