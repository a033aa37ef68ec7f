/*
 * Fixed-size ring buffer of recent items: add overwrites the oldest slot once every slot is used,
 * snapshot lists the held items oldest first, and drain takes a snapshot and then empties the
 * buffer. Every public method synchronizes on the buffer, so drain's snapshot and reset happen as
 * one step.
 */
package com.apptimize;

import java.util.ArrayList;

public class CircularBuffer<T> {

    private Object[] buffer;
    private int index = 0;
    private boolean full = false;

    public CircularBuffer(int size) {
        buffer = new Object[size];
    }

    public synchronized void add(T item) {
        buffer[index] = item;
        index++;
        if (index == buffer.length) {
            full = true;
            index = 0;
        }
    }

    public synchronized ArrayList<T> snapshot() {
        ArrayList<T> oldest = new ArrayList<T>();
        // Before the first wrap, or right after a wrap when index is 0, slots 0 to size-1 are
        // already oldest first; for example, size 4 after three adds copies slots 0, 1 and 2.
        if(!full || index == 0) {
            int size = full ? buffer.length : index;
          for(int i = 0; i != size; i++) {
              oldest.add((T)buffer[i]);
          }
          return oldest;
        }

        // Full with index above 0: the oldest item sits at index, so the walk runs to the end,
        // wraps to 0 and stops before index-1, which is appended last; for example, size 4 with
        // index 2 yields slots 2, 3, 0, 1.
        int position = index;
        while(position != index - 1) {
            if(position == buffer.length) {
                position = 0;
                if(position == index - 1) { // wrapped onto the newest element
                    break;
                }
            }
            oldest.add((T)buffer[position]);
            position++;
        }
        oldest.add((T)buffer[index - 1]);
        return oldest;
    }

    private synchronized void reset() {
        index = 0;
        full = false;
    }

    public synchronized ArrayList<T> drain() {
        ArrayList<T> snapshot = snapshot();
        reset();
        return snapshot;
    }

}
