/*
 * Builds an enrollment record through a fluent Builder: each setter stores one value and returns
 * the builder, build copies the stored values into the record, and writeTo emits them as
 * serverSessionId, sessionIds and dataPoints.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tests the app is enrolled in, sent when the metadata changes, with its server version.
 */
class ResultsBatchRequest extends EventRecord {
    final int serverSessionId;
    final Set<Long> sessionIds;
    final List<EnrollmentDataPoint> dataPoints;

    /**
     * Uses the default context; a setter that is skipped leaves 0 or null in its field.
     */
    static Builder createBuilder() {
        return new Builder(SdkContext.defaultContext);
    }

    ResultsBatchRequest(Builder builder) {
        super(builder);
        serverSessionId = builder.serverSessionId;
        // The set and list are kept by reference, so changes the caller makes to them after build
        // show up in the record.
        sessionIds = builder.sessionIds;
        dataPoints = builder.dataPoints;
    }

    @Override
    protected void writeTo(JSONObject result) throws JSONException {
        result.put("serverSessionId", serverSessionId);
        // The ids are written in the set's iteration order.
        result.put("sessionIds", new JSONArray(sessionIds));
        result.put("dataPoints", EnrollmentDataPoint.toJson(dataPoints));
    }

    /**
     * Unlike ResultsSummaryRequest.Builder, this builder does not override getType, so it keeps
     * BaseBuilder's entry type.
     */
    static final class Builder extends BaseBuilder<Builder, ResultsBatchRequest> {
        int serverSessionId;
        Set<Long> sessionIds;
        List<EnrollmentDataPoint> dataPoints;

        Builder(SdkContext sdkContext) {
            super(sdkContext);
        }

        Builder setServerSessionId(int serverSessionId) {
            this.serverSessionId = serverSessionId;
            return this;
        }

        Builder setSessionIds(Set<Long> sessionIds) {
            this.sessionIds = sessionIds;
            return this;
        }

        Builder setDataPoints(List<EnrollmentDataPoint> dataPoints) {
            this.dataPoints = dataPoints;
            return this;
        }

        @Override
        public ResultsBatchRequest build() {
            return new ResultsBatchRequest(this);
        }
    }
}
