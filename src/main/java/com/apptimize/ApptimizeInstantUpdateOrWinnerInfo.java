/*
 * Immutable description of one instant update or winning test variant, handed to the app: the
 * constructor sets every field once, all fields are final, and the getters return them unchanged.
 * The instant-update and winning-test ids are boxed Longs that may be null, while the variant id
 * is a primitive and always holds a number.
 */
package com.apptimize;

/**
 * What the SDK tells an app about an instant update or a winner in effect.
 */
public class ApptimizeInstantUpdateOrWinnerInfo {
    /**
     * Which kind of entry this is; the getters do not check it against which ids are set.
     */
    private final InfoKind kind;
    private final Long instantUpdateId;
    private final String instantUpdateName;
    private final Long winningTestId;
    private final String winningTestName;
    /**
     * Primitive, so never null, unlike the two ids above.
     */
    private final long variantId;
    private final String variantName;
    private final String customerUserId;
    private final String environmentName;

    ApptimizeInstantUpdateOrWinnerInfo(InfoKind kind, Long instantUpdateId, String instantUpdateName,
                                       Long winningTestId, String winningTestName, long variantId,
                                       String variantName, String customerUserId, String environmentName) {
        this.kind = kind;
        this.instantUpdateId = instantUpdateId;
        this.instantUpdateName = instantUpdateName;
        this.winningTestId = winningTestId;
        this.winningTestName = winningTestName;
        this.variantId = variantId;
        this.variantName = variantName;
        this.customerUserId = customerUserId;
        this.environmentName = environmentName;
    }

    public InfoKind getKind() {
        return kind;
    }

    public Long getInstantUpdateId() {
        return instantUpdateId;
    }

    public String getInstantUpdateName() {
        return instantUpdateName;
    }

    public Long getWinningTestId() {
        return winningTestId;
    }

    public String getWinningTestName() {
        return winningTestName;
    }

    public long getVariantId() {
        return variantId;
    }

    public String getVariantName() {
        return variantName;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getEnvironmentName() {
        return environmentName;
    }
}
