package com.apptimize;

/**
 * Told how a ApiClient.requestConnection ended, with the body as it came.
 */
interface ConnectionListener extends Callback<byte[]> {
}
