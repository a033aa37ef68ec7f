package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Who the user is: the app's customer user id, the device's anonymous id, the user's
 * attributes and the groups they belong to.
 */
class UserContext {
    private final String userId;
    private final String anonymousId;
    private final Map<String, Object> userAttributes = new HashMap<>();
    private final Set<String> groupIds = new HashSet<>();

    UserContext(String userId, String anonymousId) {
        this.userId = userId;
        this.anonymousId = anonymousId;
    }

    String getUserId() {
        return userId;
    }

    String getAnonymousId() {
        return anonymousId;
    }

    synchronized Map<String, Object> getUserAttributes() {
        return Collections.unmodifiableMap(new HashMap<>(userAttributes));
    }

    synchronized Set<String> getGroupIds() {
        return Collections.unmodifiableSet(new HashSet<>(groupIds));
    }
}
