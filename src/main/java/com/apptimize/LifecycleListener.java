/*
 * Forwards each activity resume to the owning ActivityMonitor's handleResume; start and pause
 * events are ignored.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Application {@link Activity} events listener.
 */
class LifecycleListener implements ActivityListener {

  final ActivityMonitor owner;

  LifecycleListener(ActivityMonitor owner) {
    this.owner = owner;
  }

  @Override
  public void onStart() {
  }

  @Override
  public void onResume(Activity activity) {
    // The resumed activity itself is not passed on.
    owner.handleResume();
  }

  @Override
  public void onPause(Activity activity) {
  }
}
