/*
 * Builds an attribute-update record: a fluent Builder collects the session ids, data points and
 * client time, build copies them into the record, and writeTo writes them under sessionIds,
 * dataPoints and clientTime.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tests the app is enrolled in, sent when its attributes change: the record that carries
 * the new attributes.
 */
class ResultsSummaryRequest extends EventRecord {
    final Set<Long> sessionIds;
    final List<EnrollmentDataPoint> dataPoints;
    final long clientTime;

    /**
     * Always builds against the default context; fields left unset stay null, or 0 for clientTime.
     */
    static Builder createBuilder() {
        return new Builder(SdkContext.defaultContext);
    }

    ResultsSummaryRequest(Builder builder) {
        super(builder);
        sessionIds = builder.sessionIds;
        dataPoints = builder.dataPoints;
        // clientTime is whatever the caller set; it is not read from a clock here.
        clientTime = builder.clientTime;
    }

    @Override
    protected void writeTo(JSONObject result) throws JSONException {
        // The set becomes a JSON array in its own iteration order, and the data points go through
        // EnrollmentDataPoint.toJson.
        result.put("sessionIds", new JSONArray(sessionIds));
        result.put("dataPoints", EnrollmentDataPoint.toJson(dataPoints));
        result.put("clientTime", clientTime);
    }

    static final class Builder extends BaseBuilder<Builder, ResultsSummaryRequest> {
        Set<Long> sessionIds;
        List<EnrollmentDataPoint> dataPoints;
        long clientTime;

        Builder(SdkContext sdkContext) {
            super(sdkContext);
        }

        Builder setSessionIds(Set<Long> sessionIds) {
            this.sessionIds = sessionIds;
            return this;
        }

        Builder setDataPoints(List<EnrollmentDataPoint> dataPoints) {
            this.dataPoints = dataPoints;
            return this;
        }

        Builder setClientTime(long clientTime) {
            this.clientTime = clientTime;
            return this;
        }

        @Override
        public ResultsSummaryRequest build() {
            return new ResultsSummaryRequest(this);
        }

        /**
         * Overriding BaseBuilder's getType tags these records as ATTRIBUTE_UPDATE, which is what
         * sets them apart from the batch records.
         */
        @Override
        EntryType getType() {
            return EntryType.ATTRIBUTE_UPDATE;
        }
    }
}
