// Stand-in for Google Play services' activity recognition, the device service that
// watches the sensors: it keeps each app's registered requests, and detect() stands
// for the sensors.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class ActivityRecognition {
  // Each app's requests, by the PendingIntent they report to.
  private static final Map<Context, Map<PendingIntent, ActivityTransitionRequest>> apps =
    new WeakHashMap<>();

  private ActivityRecognition() {}

  public static ActivityRecognitionClient getClient(Context ctx) {
    return new ActivityRecognitionClient(ctx.getApplicationContext());
  }

  static synchronized Map<PendingIntent, ActivityTransitionRequest> requests(Context app) {
    return apps.computeIfAbsent(app, a -> Collections.synchronizedMap(new LinkedHashMap<>()));
  }

  // The sensors saw a transition: each request of this app that asked for it gets a result.
  public static void detect(Context ctx, int activityType, int transitionType) {
    Map<PendingIntent, ActivityTransitionRequest> reqs = requests(ctx.getApplicationContext());
    // Each result here holds one event; Play services may put several transitions in one result.
    ActivityTransitionResult result = new ActivityTransitionResult(
      Collections.singletonList(new ActivityTransitionEvent(transitionType)));
    for (Map.Entry<PendingIntent, ActivityTransitionRequest> e : new ArrayList<>(reqs.entrySet())) {
      if (!e.getValue().asks(activityType, transitionType)) continue;
      try {
        e.getKey().send(ctx, 0, new Intent().putExtra(ActivityTransitionResult.EXTRA, result));
      } catch (PendingIntent.CanceledException ignored) {}
    }
  }
}
