package com.apptimize;

public abstract class UserBuilder<T extends UserBuilder<T>> extends BaseBuilder<T, UserSpec> {
    String previousId;

    public UserBuilder(Context2 context2) {
        super(context2);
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
