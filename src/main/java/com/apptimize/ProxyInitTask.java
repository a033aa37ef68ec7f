package com.apptimize;

class ProxyInitTask extends Counter {

    final ProxyDispatcher this$0;

    ProxyInitTask(ProxyDispatcher outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
        int counter = ProxyDispatcher.flag;
        this.this$0.installInstrumentationProxy();
        this.this$0.installActivityProxy();
        this.this$0.installFragmentProxy();
        this.this$0.installViewProxy();
        this.this$0.installWindowProxy();
        this.this$0.installDialogProxy();
        this.this$0.installMenuProxy();
        this.this$0.installListenerProxy();
        this.this$0.installResourcesProxy();
        this.this$0.installLayoutProxy();
        if (Counter.flag != 0) {
            counter++;
            ProxyDispatcher.flag = counter;
        }
    }
}
