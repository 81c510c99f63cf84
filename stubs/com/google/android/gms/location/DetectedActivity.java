// Stand-in for Google Play services' DetectedActivity: the activity types used here.
package com.google.android.gms.location;

public class DetectedActivity {
  public static final int WALKING = 7;
  public static final int RUNNING = 8;
}
