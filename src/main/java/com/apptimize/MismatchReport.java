package com.apptimize;

import java.util.Arrays;

/**
 * What a version mismatch report carries: the call that another process verified, the version
 * it reached there and the one it reaches here.
 */
class MismatchReport {
    final int pid;
    final String name;
    final String method;
    final Object[] args;
    final long remoteVersion;
    final long localVersion;

    MismatchReport(ServiceClient client, String name, String method, Object[] args, long remoteVersion, long localVersion) {
        this.pid = client.getPid();
        this.name = name;
        this.method = method;
        this.args = args;
        this.remoteVersion = remoteVersion;
        this.localVersion = localVersion;
    }

    @Override
    public String toString() {
        return "pid=" + pid + " name=" + name + " method=" + method + " args=" + Arrays.toString(args)
                + " remote=" + remoteVersion + " local=" + localVersion;
    }
}
