/*
 * Implements the service client without any service. Nothing is bound or sent, and the pid is
 * always 0. Verification, unregister and shutdown do nothing, sendUpdate only refreshes the test's
 * lifecycle in this process, and register calls the listener back at once.
 */
package com.apptimize;

class StubServiceClient extends AbstractServiceClient {

  private RegistrationListener listener = null;

  private ExperimentStore registry;

  public StubServiceClient(ExperimentStore registry) {
    super();
    this.registry = registry;
  }

  @Override
  public int getPid() {
    return 0;
  }

  @Override
  public void bind() { }

  @Override
  public void sendUpdate(final String testId, final String subjectName, final long version, final Object[] tags) {
    this.registry.getRelay(testId).getLifecycle().refresh();
  }

  @Override
  public void sendVerification(String testId,
                   String winningVariationId,
                   long visitorId,
                   Object[] tags) {
    return;
  }

  @Override
  public void setListener(RegistrationListener listener) {
    this.listener = listener;
  }

  @Override
  public void register() {
    // Registration completes immediately, so the listener's callback runs on the calling thread.
    if (this.listener != null) { this.listener.onRegistered(); }
  }

  @Override
  public void unregister() {
    return;
  }

  @Override
  public void shutdown() {
    // no-op
  }

}
