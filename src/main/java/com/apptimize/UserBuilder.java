/*
 * A fluent builder for UserSpec that adds the previous id to the base builder; setPreviousId
 * returns self() so calls chain.
 */
package com.apptimize;

public abstract class UserBuilder<T extends UserBuilder<T>> extends BaseBuilder<T, UserSpec> {
    String previousId;

    public UserBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }

    public T setPreviousId(String previousId) {
        this.previousId = previousId;
        return self();
    }

    @Override
    public UserSpec build() {
        return new UserSpec(this);
    }
}
