package com.apptimize;

import android.view.View;

/**
 * An object that the change pipeline follows: the root view over which its changes apply.
 */
class Record {
    View root;
}
