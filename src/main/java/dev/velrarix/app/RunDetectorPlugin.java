/*
 * Exposes run detection to the web layer. enable asks for activity-recognition permission when
 * needed, then subscribes to enter and exit transitions for running, and optionally walking, which
 * the system delivers to RunDetectorReceiver through a broadcast PendingIntent. State lives in one
 * private SharedPreferences file shared with the receiver: enabled and walking are set here,
 * tracking is set by the web layer, and startRequested is set by handleIntent and cleared by
 * consumeStartRequest. The static instance lets handleIntent push an event to a plugin that is
 * already loaded; otherwise the flag waits in prefs for the web layer to collect.
 */
package dev.velrarix.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(
  name = "RunDetector",
  permissions = {
    @Permission(alias = "activity", strings = { Manifest.permission.ACTIVITY_RECOGNITION })
  }
)
public class RunDetectorPlugin extends Plugin {
  // Name of the preferences file that RunDetectorReceiver also reads and writes, so both sides
  // must use this constant.
  static final String PREFS = "turf_run_detector";
  // Boolean extra that RunDetectorReceiver.prompt puts on the notification's intent to mark a
  // start request.
  static final String EXTRA_START = "velrarix_start_run";
  // Set in load and null until the bridge loads the plugin; while it is null, handleIntent only
  // records the request.
  private static RunDetectorPlugin instance;

  @Override
  public void load() {
    instance = this;
  }

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  // Called on launch (from MainActivity) AND when re-opened via the
  // "Start tracking" action. Records it and nudges the live web layer.
  static void handleIntent(final Context ctx, Intent intent) {
    // Intents without the extra, such as a plain launcher start, leave state untouched.
    if (intent == null || !intent.getBooleanExtra(EXTRA_START, false)) return;
    prefs(ctx).edit().putBoolean("startRequested", true).apply();
    // Clears the extra from this intent object, so a later handleIntent call on the same object
    // does nothing.
    intent.removeExtra(EXTRA_START);
    if (instance != null) {
      // The trailing true makes Capacitor keep the event until a listener is added if none is
      // registered yet.
      instance.notifyListeners("startRequested", new JSObject(), true);
    }
  }

  // One PendingIntent is used both to subscribe and to unsubscribe, and disable only matches the
  // subscription because action, target and request code 1 are identical. Flow: detector →
  // PendingIntent → receiver.
  static PendingIntent transitionsIntent(Context ctx) {
    Intent i = new Intent(ctx, RunDetectorReceiver.class)
      .setAction(RunDetectorReceiver.ACTION_TRANSITION);
    // The system adds transition results to this intent when it fires, so from Android 12, where a
    // mutability flag is required, it must be mutable.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT
      | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    return PendingIntent.getBroadcast(ctx, 1, i, flags);
  }

  @PluginMethod
  public void enable(PluginCall call) {
    // Before Android 10, activity recognition is not a runtime permission, so the check is
    // skipped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        && getPermissionState("activity") != PermissionState.GRANTED) {
      // The call is held and resumed in permCallback, which is found by its name.
      requestPermissionForAlias("activity", call, "permCallback");
      return;
    }
    doEnable(call);
  }

  @PermissionCallback
  private void permCallback(PluginCall call) {
    if (getPermissionState("activity") == PermissionState.GRANTED) {
      doEnable(call);
    } else {
      call.reject("Physical activity permission denied");
    }
  }

  private void doEnable(PluginCall call) {
    Context ctx = getContext();
    // Boolean.TRUE.equals treats a null result as false.
    final boolean walking = Boolean.TRUE.equals(call.getBoolean("walking", false));

    List<ActivityTransition> transitions = new ArrayList<>();
    // With walking set, four transitions are requested: enter and exit for both running and
    // walking. Otherwise only the two running transitions are requested.
    int[] types = walking
      ? new int[] { DetectedActivity.RUNNING, DetectedActivity.WALKING }
      : new int[] { DetectedActivity.RUNNING };
    for (int type : types) {
      transitions.add(new ActivityTransition.Builder()
        .setActivityType(type)
        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        .build());
      transitions.add(new ActivityTransition.Builder()
        .setActivityType(type)
        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
        .build());
    }

    try {
      ActivityRecognition.getClient(ctx)
        .requestActivityTransitionUpdates(
          new ActivityTransitionRequest(transitions), transitionsIntent(ctx))
        .addOnSuccessListener(r -> {
          // Prefs change only after the subscription succeeds, so a failed request leaves enabled
          // as it was.
          prefs(ctx).edit().putBoolean("enabled", true).putBoolean("walking", walking).apply();
          call.resolve(status(ctx));
        })
        .addOnFailureListener(e ->
          call.reject("Activity recognition unavailable: " + e.getMessage()));
    } catch (SecurityException e) {
      // Catches permission errors thrown while the request is made; errors reported later reach
      // the failure listener instead.
      call.reject("Permission missing: " + e.getMessage());
    }
  }

  @PluginMethod
  public void disable(PluginCall call) {
    Context ctx = getContext();
    try {
      // The removal result is not awaited; state is cleared and the call resolved regardless, even
      // when a SecurityException is swallowed.
      ActivityRecognition.getClient(ctx).removeActivityTransitionUpdates(transitionsIntent(ctx));
    } catch (SecurityException ignored) {}
    // Resetting moving lets the next enter transition after a later enable start a new session and
    // schedule a check.
    prefs(ctx).edit().putBoolean("enabled", false).putBoolean("moving", false).apply();
    call.resolve(status(ctx));
  }

  @PluginMethod
  public void setTracking(PluginCall call) {
    Context ctx = getContext();
    // The web layer reports whether it is already tracking; the receiver posts no prompt while
    // this is true.
    prefs(ctx).edit().putBoolean("tracking", Boolean.TRUE.equals(call.getBoolean("tracking", false))).apply();
    call.resolve();
  }

  @PluginMethod
  public void consumeStartRequest(PluginCall call) {
    SharedPreferences p = prefs(getContext());
    // Read-and-clear: a pending request is returned once, then reset, so a repeat call returns
    // false.
    boolean start = p.getBoolean("startRequested", false);
    p.edit().putBoolean("startRequested", false).apply();
    JSObject res = new JSObject();
    res.put("start", start);
    call.resolve(res);
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    call.resolve(status(getContext()));
  }

  // Reports only enabled, walking and tracking; moving and startRequested are not included.
  static JSObject status(Context ctx) {
    SharedPreferences p = prefs(ctx);
    JSObject o = new JSObject();
    o.put("enabled", p.getBoolean("enabled", false));
    o.put("walking", p.getBoolean("walking", false));
    o.put("tracking", p.getBoolean("tracking", false));
    return o;
  }
}
