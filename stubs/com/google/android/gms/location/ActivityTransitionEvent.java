// Stand-in for Google Play services' ActivityTransitionEvent: one detected transition.
package com.google.android.gms.location;

import java.io.Serializable;

/**
 * Lacks the library's activity type and time.
 */
public class ActivityTransitionEvent implements Serializable {
  private final int transitionType;

  ActivityTransitionEvent(int transitionType) {
    this.transitionType = transitionType;
  }

  public int getTransitionType() {
    return transitionType;
  }
}
