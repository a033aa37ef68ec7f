package com.apptimize;

import java.util.ArrayList;

/**
 * The analytics libraries that enrollments are sent to.
 */
class EventSinkList extends ArrayList<EventSink> {
    EventSinkList(ExperimentManager manager) {
        add(new ReflectiveEventBridge());
    }
}
