/*
 * Applies the node's snapshot of keyed values to one view. It first gathers the ViewFactory that
 * the attribute reader resolves on the view for each key and passes that set to
 * ViewTreeNode.applyValuesOf. It then walks the keys again, records each property's original value
 * in node.expectedValues the first time it is seen, and sets any value that differs. A layout
 * request follows only when something changed.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

class ViewBindingTask extends ApptimizeTask {
    private static final String[] STRINGS = {decode(""), decode(""), decode("")};

    final ViewTreeNode node;
    final View view;

    ViewBindingTask(ViewTreeNode node, View view) {
        this.node = node;
        this.view = view;
    }

    @Override
    public void run() {
        {
            // A set, so a factory matched by several keys is passed only once.
            Set<ViewFactory> viewFactories = new HashSet<ViewFactory>();
            for (KeyedItem item : node.snapshot.getKeyedItems()) {
                ViewFactory factory = node.attributeReader.find(view, item.getKey());
                if (factory != null) {
                    viewFactories.add(factory);
                }
            }
            ViewTreeNode.applyValuesOf(node, viewFactories);
        }

        boolean changed = false;

        for (KeyedItem item : node.snapshot.getKeyedItems()) {
            ViewFactory factory = node.attributeReader.find(view, item.getKey());

            // A key with no matching factory is logged and skipped without stopping the remaining
            // keys.
            if (factory == null) {
                DebugLogger.logWarning(ViewTreeNode.TAG,
                        String.format(STRINGS[1], view.toString(), item.getKey()));
                continue;
            }

            // updating is raised while the value is read and set, then put back to its prior value
            // rather than cleared, so it stays correct when this runs inside another update.
            boolean wasUpdating = node.updating;
            node.updating = true;
            try {
                Object currentValue = factory.getValue(view);

                // Only the first value seen is kept, so later runs don't replace the value from
                // before any change with one this task has already set.
                if (!node.expectedValues.containsKey(factory)) {
                    node.expectedValues.put(factory, currentValue);
                }

                // Equal values are left alone, so a view that already holds the wanted values does
                // not count as changed.
                if (!Utils.valuesEqual(currentValue, item.getValue())) {
                    factory.setValue(view, item.getValue());
                    changed = true;
                }
            } catch (JSONException e) {
                // A JSON or property error skips only that key; changed keeps whatever it held
                // before.
                DebugLogger.logWarningTagged(ViewTreeNode.TAG, STRINGS[0] + factory.getName(), e);
            } catch (ViewPropertyException e) {
                DebugLogger.logWarningTagged(ViewTreeNode.TAG, STRINGS[2] + factory.getName(), e);
            } finally {
                node.updating = wasUpdating;
            }
        }

        // For example, when every value already matched, changed is false and no layout is
        // requested.
        if (!node.expectedValues.isEmpty() && changed) {
            view.requestLayout();
        }
    }

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The XOR key repeats every five characters and is picked by position modulo 5.
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
