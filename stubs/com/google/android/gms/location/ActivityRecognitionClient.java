// Stand-in for Google Play services' activity recognition client: registers requests
// with ActivityRecognition, the stand-in for the device service.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ActivityRecognitionClient {
  private final Context app;

  ActivityRecognitionClient(Context app) {
    this.app = app;
  }

  public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request,
      PendingIntent intent) {
    ActivityRecognition.requests(app).put(intent, request);
    // Always succeeds, with no permission check, unlike Play services.
    return Tasks.forResult(null);
  }

  public Task<Void> removeActivityTransitionUpdates(PendingIntent intent) {
    ActivityRecognition.requests(app).remove(intent);
    return Tasks.forResult(null);
  }
}
