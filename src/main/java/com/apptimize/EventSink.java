package com.apptimize;

import java.util.Map;

/**
 * Contract for a receiver of named events: it reports whether it is active and its token, and
 * accepts events with string attribute maps or attribute arrays.
 */
public interface EventSink {
    boolean isActive();

    String getToken();

    void recordEvent(final String event, final Map<String, String> attributes);

    void recordAttributes(final String event, final String[] attributes);
}
