/*
 * Installs the dispatcher's proxies in a fixed order, from instrumentation through layout, each
 * time the task runs.
 */
package com.apptimize;

class ProxyInitTask extends Counter {

    final ProxyDispatcher dispatcher;

    ProxyInitTask(ProxyDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        int counter = ProxyDispatcher.flag;
        this.dispatcher.installInstrumentationProxy();
        this.dispatcher.installActivityProxy();
        this.dispatcher.installFragmentProxy();
        this.dispatcher.installViewProxy();
        this.dispatcher.installWindowProxy();
        this.dispatcher.installDialogProxy();
        this.dispatcher.installMenuProxy();
        this.dispatcher.installListenerProxy();
        this.dispatcher.installResourcesProxy();
        this.dispatcher.installLayoutProxy();
        // When Counter.flag is nonzero, ProxyDispatcher.flag becomes the value read at the start
        // plus one, for example 0 becomes 1. Otherwise it is left as is.
        if (Counter.flag != 0) {
            counter++;
            ProxyDispatcher.flag = counter;
        }
    }
}
