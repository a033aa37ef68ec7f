/*
 * Loads a properties file from the app's assets and publishes the result through an
 * AtomicReference. Each handled outcome sets a Properties object: a loaded one on success, an
 * empty one when the asset does not exist, and a cleared one after any other read error. Callers
 * that wait for this task can therefore read a non-null value once run has completed normally.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A Runnable to load a properties file.
 * @see ApptimizeTask
 */
final class LoadPropertiesTask extends ApptimizeTask {

    private final Context context;
    private final AtomicReference returnValue;

    LoadPropertiesTask(final Context context, final AtomicReference returnValue) {
        this.context = context;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        AssetManager assetManager = context.getAssets();
        Properties props = new Properties();
        // The first entry of loadStrings is the log message and the second is the asset name.
        // Try-with-resources closes the stream whether load succeeds or throws.
        try (InputStream stream = assetManager.open(loadStrings[1])) {
            props.load(stream);
        } catch (FileNotFoundException ffe) {
            // This is expected if the file does not exist.
        } catch (IOException ioe) {
            DebugLogger.logErrorLocal(Apptimize.TAG, loadStrings[0], ioe);
            // Clearing drops any pairs that load read before the failure, so a partly read file is
            // never returned.
            props.clear();
        }
        returnValue.set(props);
    }

    /**
     * Each character is XORed with a key chosen by its index mod 5: index 3 uses 0x6c, and index
     * 9, which gives 4, falls to the default key 0x5b.
     */
    private static final String[] loadStrings;
    static {
        // decode the XOR-masked strings
        String[] strings = { "", "" };
        for (int n = 0; n < strings.length; n++) {
            char[] chars = strings[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                switch(i % 5) {
                    default:
                        chars[i] ^= 0x5b;
                        break;
                    case 0:
                        chars[i] ^= 0x4e;
                        break;
                    case 1:
                        chars[i] ^= 0xf;
                        break;
                    case 2:
                        chars[i] ^= 0x37;
                        break;
                    case 3:
                        chars[i] ^= 0x6c;
                        break;
                }
            }
            strings[n] = new String(chars).intern();
        }
        loadStrings = strings;
    }
}
