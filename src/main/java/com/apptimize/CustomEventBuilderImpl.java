/*
 * Closes the self-referencing type parameter so that the builder can be instantiated.
 */
package com.apptimize;

class CustomEventBuilderImpl extends CustomEventBuilder<CustomEventBuilderImpl> {
    CustomEventBuilderImpl(SdkContext sdkContext) {
        super(sdkContext);
    }
}
