/*
 * Holds a name and two checksums for a service client. When run, it only queues a
 * ChecksumMismatchTask on the runner under the client's tag, and that task reads these fields.
 */
package com.apptimize;

class ChecksumCheckTask extends Counter {

    final String name;
    final long msgChecksum;
    final long myChecksum;
    final ServiceClient client;

    ChecksumCheckTask(ServiceClient client, String name, long msgChecksum,
                      long myChecksum) {
        this.client = client;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        TaskRunner.execute(ServiceClient.TAG, new ChecksumMismatchTask(this));
    }
}
