/*
 * Reports the result of an upload request to the upload task's owner and logs a tagged UPLOAD
 * message for each outcome. A JSON response goes to handleUploadResponse with the connection and
 * the task's urlsHash; a failure calls completeUpload(false), while unavailable and not-modified
 * outcomes call completeUpload(true).
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class HttpResponseHandler implements Callback<JSONObject> {

  final UploadUrlsTask uploadTask;

  // Obfuscated strings, decoded when the class is loaded.
  private static final String[] STRINGS = {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
  };

  HttpResponseHandler(UploadUrlsTask uploadTask) {
    this.uploadTask = uploadTask;
  }

  @Override
  public void onResponse(JSONObject data, HttpURLConnection urlConnection) {
    uploadTask.owner.handleUploadResponse(data, urlConnection, uploadTask.urlsHash);
    DebugLogger.logInfoTagged(LogTags.UPLOAD, STRINGS[2]);
  }

  @Override
  public void onFailure(HttpURLConnection urlConnection) {
    DebugLogger.logWarningTagged(LogTags.UPLOAD, STRINGS[1]);
    uploadTask.owner.completeUpload(false);
  }

  @Override
  public void onUnavailable() {
    DebugLogger.logDebugTagged(LogTags.UPLOAD, STRINGS[0]);
    uploadTask.owner.completeUpload(true);
  }

  @Override
  public void onNotModified() {
    DebugLogger.logDebugTagged(LogTags.UPLOAD, STRINGS[3]);
    uploadTask.owner.completeUpload(true);
  }

  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Each char is XORed with a key picked by its index modulo 5, e.g. index 6 gives 1 and so
      // key 14; the result is interned.
      switch (i % 5) {
        case 0:
          key = 2;
          break;
        case 1:
          key = 14;
          break;
        case 2:
          key = 51;
          break;
        case 3:
          key = 5;
          break;
        default:
          key = 56;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
