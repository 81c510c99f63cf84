// Stand-in for Google Play services' ActivityTransition: one activity type and transition.
package com.google.android.gms.location;

public class ActivityTransition {
  public static final int ACTIVITY_TRANSITION_ENTER = 0;
  public static final int ACTIVITY_TRANSITION_EXIT = 1;

  int activityType;
  int transitionType;

  public static class Builder {
    private final ActivityTransition t = new ActivityTransition();

    public Builder setActivityType(int activityType) {
      t.activityType = activityType;
      return this;
    }

    public Builder setActivityTransition(int transitionType) {
      t.transitionType = transitionType;
      return this;
    }

    /**
     * Unset types stay 0 here; the library's build() throws instead.
     */
    public ActivityTransition build() {
      return t;
    }
  }
}
