package com.apptimize;

class ChecksumCheckTask extends Counter {

    final String name;
    final long msgChecksum;
    final long myChecksum;
    final ServiceClient client;

    ChecksumCheckTask(ServiceClient outer, String s, long l,
                      long l1) {
        this.client = outer;
        name = s;
        msgChecksum = l;
        myChecksum = l1;
    }

    @Override
    public void run() {
        TaskRunner.execute(ServiceClient.TAG, new ChecksumMismatchTask(this));
    }
}
