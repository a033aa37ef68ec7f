package com.apptimize;

import android.util.Base64;

/**
 * Decodes the Base64 data of a data URI.
 */
class Base64Decoder {
    static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
