/*
 * Receives activity transitions and delayed check alarms, and decides whether to post a
 * notification inviting the user to start tracking. An enter transition while not moving starts a
 * movement session and schedules an alarm CONFIRM_MS later; an exit clears moving and removes any
 * posted prompt. When the alarm fires, it prompts only if the session is still moving, the web
 * layer is not tracking, this session has not been prompted yet, and enough time has passed since
 * the session began and since the last prompt. Tapping the notification reopens MainActivity with
 * the start extra.
 */
package dev.velrarix.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

public class RunDetectorReceiver extends BroadcastReceiver {
  static final String ACTION_TRANSITION = "dev.velrarix.app.ACTIVITY_TRANSITION";
  static final String ACTION_CHECK = "dev.velrarix.app.RUN_CHECK";
  // Delay after an enter transition before checking whether movement is still ongoing.
  static final long CONFIRM_MS = 90_000;
  /**
   * 45 minutes, measured against lastPrompt, which carries over from one session to the next.
   */
  static final long MIN_BETWEEN_PROMPTS_MS = 45 * 60_000;
  static final String CHANNEL = "run_detect";
  /**
   * A fixed id lets an exit transition cancel the prompt and lets a new prompt replace an old one.
   */
  static final int NOTIF_ID = 4242;

  @Override
  public void onReceive(Context ctx, Intent intent) {
    SharedPreferences p = RunDetectorPlugin.prefs(ctx);
    // After disable, nothing is handled, including check alarms that were already scheduled.
    if (!p.getBoolean("enabled", false)) return;

    if (ACTION_TRANSITION.equals(intent.getAction()) && ActivityTransitionResult.hasResult(intent)) {
      ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
      if (result == null) return;
      for (ActivityTransitionEvent e : result.getTransitionEvents()) {
        if (e.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
          // Repeated enter events, such as walking and then running, keep the original session
          // start and do not reschedule.
          if (!p.getBoolean("moving", false)) {
            p.edit()
              .putBoolean("moving", true)
              .putBoolean("sessionNotified", false)
              .putLong("movingSince", System.currentTimeMillis())
              .apply();
            scheduleCheck(ctx);
          }
        } else { // EXIT
          // Any exit, for running or walking, ends the session.
          p.edit().putBoolean("moving", false).apply();
          NotificationManagerCompat.from(ctx).cancel(NOTIF_ID);
        }
      }
    } else if (ACTION_CHECK.equals(intent.getAction())) {
      // With CONFIRM_MS at 90 000, the session must be at least 85 000 ms old. The default
      // lastPrompt of 0 lets the first prompt pass the spacing check.
      if (p.getBoolean("moving", false)
          && !p.getBoolean("tracking", false)
          && !p.getBoolean("sessionNotified", false)
          && System.currentTimeMillis() - p.getLong("movingSince", 0) >= CONFIRM_MS - 5_000
          && System.currentTimeMillis() - p.getLong("lastPrompt", 0) >= MIN_BETWEEN_PROMPTS_MS) {
        // The flags are written before posting, so a later check in the same session does not
        // prompt again.
        p.edit()
          .putBoolean("sessionNotified", true)
          .putLong("lastPrompt", System.currentTimeMillis())
          .apply();
        prompt(ctx);
      }
    }
  }

  static void scheduleCheck(Context ctx) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    // Request code 2 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a new
    // schedule replaces any pending check alarm.
    PendingIntent pi = PendingIntent.getBroadcast(ctx, 2,
      new Intent(ctx, RunDetectorReceiver.class).setAction(ACTION_CHECK),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The elapsed-realtime clock ignores wall-clock changes, and setAndAllowWhileIdle lets the
    // alarm fire during Doze, possibly later than requested.
    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
      SystemClock.elapsedRealtime() + CONFIRM_MS, pi);
  }

  static void prompt(Context ctx) {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels exist only from Android 8, and creation is skipped when the channel is already
    // present.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
      nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Run detection",
        NotificationManager.IMPORTANCE_DEFAULT));
    }
    // With SINGLE_TOP, an existing top MainActivity receives the intent through onNewIntent, which
    // forwards it to handleIntent.
    Intent open = new Intent(ctx, MainActivity.class)
      .putExtra(RunDetectorPlugin.EXTRA_START, true)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // A tap on the notification body and the Start tracking action share this one intent.
    PendingIntent tap = PendingIntent.getActivity(ctx, 3, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("Looks like you're running")
      .setContentText("Turn on Turf Wars to claim this loop?")
      .setContentIntent(tap)
      .addAction(0, "Start tracking", tap)
      .setAutoCancel(true)
      .setTimeoutAfter(20 * 60_000);
    try {
      // Any SecurityException from posting is swallowed; sessionNotified and lastPrompt are
      // already set by then.
      NotificationManagerCompat.from(ctx).notify(NOTIF_ID, b.build());
    } catch (SecurityException ignored) {}
  }
}
