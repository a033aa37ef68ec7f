package com.apptimize;

import android.graphics.Point;
import android.view.View;

import java.util.Arrays;

import org.json.JSONArray;

/**
 * Measures of views for the editor.
 */
final class ViewMetrics {
    private ViewMetrics() {
    }

    // What to add to a view's left and top to place it in its window.
    static Point offsetOf(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    // The view's padding: left, top, right, bottom.
    static JSONArray describe(View view) {
        return new JSONArray(Arrays.asList(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()));
    }
}
