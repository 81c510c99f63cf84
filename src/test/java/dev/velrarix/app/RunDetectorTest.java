package dev.velrarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.MessageHandler;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.DetectedActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

// Runs the app as it starts: MainActivity with a real Capacitor bridge, calls posted to
// the web view's androidBridge as native-bridge.js posts them, the stand-in for the sensors.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "dev.velrarix.app")
public class RunDetectorTest {
  private static final int ENTER = ActivityTransition.ACTIVITY_TRANSITION_ENTER;
  private static final int EXIT = ActivityTransition.ACTIVITY_TRANSITION_EXIT;

  private Application app;
  private ActivityController<MainActivity> controller;
  private ShadowWebView web;
  private int lastId;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // A device has a WebView; the bridge asks for its package.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  private void start(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    web = shadowOf(controller.get().getBridge().getWebView());
  }

  // Posts a call as native-bridge.js does and returns the JavaScript that answers it.
  private String call(String method, String options) throws InterruptedException {
    String id = String.valueOf(++lastId);
    ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(
      "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"RunDetector\","
        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return answer(id);
  }

  // Plugin calls run on Capacitor's handler thread; answers come back on the main looper.
  private String answer(String id) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = web.getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
      Thread.sleep(10);
    }
    throw new AssertionError("no answer to call " + id);
  }

  private void enable(boolean walking) throws InterruptedException {
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
    call("enable", "{\"walking\":" + walking + "}");
  }

  // The sensors see a transition; broadcasts reach the receiver on the main looper.
  private void detect(int type, int transition) {
    ActivityRecognition.detect(app, type, transition);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
  }

  private List<Notification> notifications() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
      .getAllNotifications();
  }

  private boolean moving() {
    return RunDetectorPlugin.prefs(app).getBoolean("moving", false);
  }

  // Lets the given time pass, then fires the confirm alarm.
  private void fireCheck(Duration after) throws Exception {
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
    ShadowSystemClock.advanceBy(after);
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void launchAnswersGetStatus() throws Exception {
    start(null);
    String js = call("getStatus", "{}");
    System.out.println("getStatus: " + js);
    assertTrue(js, js.startsWith("window.Capacitor.fromNative("));
    assertTrue(js, js.contains("\"success\":true,\"data\":{\"enabled\":false,\"walking\":false,\"tracking\":false}"));
  }
}
