// Stand-in for Google Play services' ActivityTransitionRequest: the transitions an app asks for.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionRequest {
  private final List<ActivityTransition> transitions;

  public ActivityTransitionRequest(List<ActivityTransition> transitions) {
    // Accepts duplicate transitions, which Play services rejects.
    this.transitions = new ArrayList<>(transitions);
  }

  boolean asks(int activityType, int transitionType) {
    for (ActivityTransition t : transitions) {
      if (t.activityType == activityType && t.transitionType == transitionType) return true;
    }
    return false;
  }
}
