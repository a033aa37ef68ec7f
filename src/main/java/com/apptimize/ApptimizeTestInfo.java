/*
 * Holds, without change after construction, what the SDK reports about one enrolled test. The
 * package-private constructor takes every value at once, and each getter returns its field as
 * stored. Participation is the only derived answer: userHasParticipated checks whether the
 * participation date is null.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the SDK tells an app about a test that the user is enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final long variantId;
    private final String experimentKey;
    private final String variantName;
    private final long testId;
    /**
     * Both Date objects are kept as passed in, and their getters return those same objects, so a
     * caller that mutates one alters what every later call returns.
     */
    private final Date startDate;
    private final Date participationDate;
    private final boolean active;
    private final int cycle;
    private final int phase;
    private final int enrollmentCount;
    private final String customerUserId;
    private final String environmentName;

    /**
     * variantId and testId are both long, so swapping them at a call site still compiles and
     * silently mixes up the two getters' answers.
     */
    ApptimizeTestInfo(String testName, long variantId, String experimentKey, String variantName, long testId,
                      Date startDate, Date participationDate, boolean active, int cycle, int phase,
                      int enrollmentCount, String customerUserId, String environmentName) {
        this.testName = testName;
        this.variantId = variantId;
        this.experimentKey = experimentKey;
        this.variantName = variantName;
        this.testId = testId;
        this.startDate = startDate;
        this.participationDate = participationDate;
        this.active = active;
        this.cycle = cycle;
        this.phase = phase;
        this.enrollmentCount = enrollmentCount;
        this.customerUserId = customerUserId;
        this.environmentName = environmentName;
    }

    public String getTestName() {
        return testName;
    }

    public long getTestId() {
        return testId;
    }

    public String getExperimentKey() {
        return experimentKey;
    }

    public long getEnrolledVariantId() {
        return variantId;
    }

    public String getEnrolledVariantName() {
        return variantName;
    }

    // When the user was enrolled in the variant.
    public Date getTestStartedDate() {
        return startDate;
    }

    // When the user first reached the test; null while they have not.
    public Date getTestParticipationDate() {
        return participationDate;
    }

    /**
     * A test info built with a null participation date reports no participation, whatever its
     * enrollment count or active flag hold.
     */
    public boolean userHasParticipated() {
        return participationDate != null;
    }

    public boolean isActive() {
        return active;
    }

    public int getCycle() {
        return cycle;
    }

    public int getPhase() {
        return phase;
    }

    public int getEnrollmentCount() {
        return enrollmentCount;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getEnvironmentName() {
        return environmentName;
    }
}
