// Stand-in for Google Play services' ActivityTransitionResult: the events that one
// broadcast carries.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Travels as a Serializable extra; Play services' result is Parcelable.
 */
public class ActivityTransitionResult implements Serializable {
  static final String EXTRA = "com.google.android.gms.location.EXTRA_TRANSITION_RESULT";

  private final ArrayList<ActivityTransitionEvent> events;

  ActivityTransitionResult(List<ActivityTransitionEvent> events) {
    this.events = new ArrayList<>(events);
  }

  public static boolean hasResult(Intent intent) {
    return intent != null && intent.hasExtra(EXTRA);
  }

  public static ActivityTransitionResult extractResult(Intent intent) {
    return hasResult(intent) ? (ActivityTransitionResult) intent.getSerializableExtra(EXTRA) : null;
  }

  public List<ActivityTransitionEvent> getTransitionEvents() {
    return events;
  }
}
