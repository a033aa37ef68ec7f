/*
 * Callbacks for named events with payload and attributes, and for timestamp ticks.
 */
package com.apptimize;

import java.util.Map;

public interface SessionListener {
	void onEvent(String name, EventPayload payload, Map<String, Object> attributes);
	void onTick(long timestamp);
}
