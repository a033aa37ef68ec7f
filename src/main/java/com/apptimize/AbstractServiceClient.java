package com.apptimize;

/**
 * The link that keeps the SDK's state in step across the app's processes: through the bound
 * service (ServiceClient) or, in a one-process app, with nothing to bind (StubServiceClient).
 */
abstract class AbstractServiceClient {
    public abstract int getPid();

    public abstract void bind();

    public abstract void sendUpdate(String name, String method, long version, Object[] args);

    public abstract void sendVerification(String name, String method, long version, Object[] args);

    public abstract void setListener(RegistrationListener listener);

    public abstract void register();

    public abstract void unregister();

    public abstract void shutdown();
}
