/*
 * Builds the record that names a new user id: setNewId keeps the id, and build passes this builder
 * to EventSpec, which copies it.
 */
package com.apptimize;

public abstract class EventBuilder<T extends EventBuilder<T>> extends BaseBuilder<T, EventSpec> {
    String newId;

    public EventBuilder(SdkContext sdkContext) {
        super(sdkContext);
    }

    /**
     * A null id leaves the key out of the record's JSON, since EventSpec writes it with putOpt.
     */
    public T setNewId(String newId) {
        this.newId = newId;
        return self();
    }

    @Override
    public EventSpec build() {
        return new EventSpec(this);
    }
}
