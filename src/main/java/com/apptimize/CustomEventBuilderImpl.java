package com.apptimize;

class CustomEventBuilderImpl extends CustomEventBuilder<CustomEventBuilderImpl> {
    CustomEventBuilderImpl(Context2 context2) {
        super(context2);
    }
}
