/*
 * Drives the RunDetector plugin from the outside through Robolectric. Each test starts
 * MainActivity, posts plugin calls as JSON into the web view's JavaScript interface, and polls for
 * the JavaScript the bridge evaluates in answer. Sensor transitions come from
 * ActivityRecognition.detect, which sends the plugin's registered PendingIntent. The results are
 * read back from the "moving" preference, the shadow NotificationManager and the next AlarmManager
 * alarm. The helpers share controller, web and lastId, so start must run before post, and callback
 * ids count up from 1 within each test.
 */
package dev.velrarix.app;

import static com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_ENTER;
import static com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_EXIT;
import static com.google.android.gms.location.DetectedActivity.RUNNING;
import static com.google.android.gms.location.DetectedActivity.WALKING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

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
  /**
   * The application whose shadow records broadcasts, notifications and started activities; detect
   * is called with it, and the registrations are looked up by application context.
   */
  private Application app;
  private ActivityController<MainActivity> controller;
  private ShadowWebView web;
  /**
   * JUnit makes a new instance per test, so this starts at 0 each time and the first call of a
   * test gets id "1".
   */
  private int lastId;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // A device has a WebView; the bridge asks for its package.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Robolectric's wall clock starts near 0; a device's is far past the last prompt (0).
    ShadowSystemClock.advanceBy(Duration.ofHours(1));
  }

  private void start(Intent intent) {
    // setup() takes the activity through create, start and resume, so the bridge and its web view
    // exist before the shadow is taken; a second start replaces both, which the cold-start case
    // needs.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    web = shadowOf(controller.get().getBridge().getWebView());
  }

  // Posts a call as native-bridge.js does (' stands for "); returns its callback id.
  private String post(String method, String options) {
    // Pre-increment gives ids 1, 2, 3 and never repeats one, so answer can match on the id alone.
    String id = String.valueOf(++lastId);
    ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(
      ("{'type':'message','callbackId':'" + id + "','pluginId':'RunDetector','methodName':'"
        + method + "','options':" + options + "}").replace('\'', '"'));
    // Only the id comes back, so a test can act between posting and awaiting, as the permission
    // test does.
    return id;
  }

  // Plugin calls run on Capacitor's handler thread; answers come back on the main looper.
  private <T> T await(Supplier<T> got) throws InterruptedException {
    // 500 rounds of 10 ms give about five seconds before failing; idling each round runs answers
    // the handler thread has posted to the main looper.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      T t = got.get();
      // Null means not yet, so a supplier must return null until its value is ready.
      if (t != null) return t;
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

  // The JavaScript that answers the call with this id.
  private String answer(String id) throws InterruptedException {
    return await(() -> {
      String js = web.getLastEvaluatedJavascript();
      // The closing quote is part of the match, so waiting for id 1 does not accept the answer to
      // id 13.
      return js != null && js.contains("\"callbackId\":\"" + id + "\"") ? js : null;
    });
  }

  private String call(String method, String options) throws InterruptedException {
    return answer(post(method, options));
  }

  private static void assertHas(String js, String part) {
    // The full script is the failure message, so a mismatch shows the whole answer.
    assertTrue(js, js.contains(part.replace('\'', '"')));
  }

  private void enable(boolean walking) throws InterruptedException {
    // Granting first lets enable resolve without a permission request; the refusal test leaves it
    // ungranted.
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
    assertHas(call("enable", "{'walking':" + walking + "}"), "'enabled':true,'walking':" + walking);
  }

  // The sensors see a transition; broadcasts reach the receiver on the main looper.
  private void detect(int type, int transition) {
    // The PendingIntent is sent at once, but the receiver only runs once the main looper is idled.
    ActivityRecognition.detect(app, type, transition);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private int broadcasts() {
    // Counts every broadcast the app has sent since start, not only those since the last check.
    return shadowOf(app).getBroadcastIntents().size();
  }

  private boolean moving() {
    return RunDetectorPlugin.prefs(app).getBoolean("moving", false);
  }

  private NotificationManager nm() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private List<Notification> notifications() {
    return shadowOf(nm()).getAllNotifications();
  }

  private ShadowAlarmManager.ScheduledAlarm alarm() {
    // Peeks at the earliest pending alarm without removing it; it is null if none is set, and
    // fireCheck then fails.
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
      .peekNextScheduledAlarm();
  }

  // Lets the given time pass, then fires the confirm alarm.
  private void fireCheck(Duration after) throws Exception {
    // The clock moves first so that the plugin sees the time that has passed; sending the
    // operation fires the check whatever its trigger time.
    ShadowSystemClock.advanceBy(after);
    alarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void assertNoPrompt(Duration after) throws Exception {
    fireCheck(after);
    assertTrue(notifications().isEmpty());
  }

  // Starts, enables, and lets a run go on until the confirm alarm prompts.
  private Notification promptRun() throws Exception {
    start(null);
    enable(false);
    detect(RUNNING, ACTIVITY_TRANSITION_ENTER);
    // Ninety seconds is the confirm delay that the alarm tests expect, so the check fires exactly
    // when a prompt is due.
    fireCheck(Duration.ofSeconds(90));
    assertEquals(1, notifications().size());
    return notifications().get(0);
  }

  // The intent that a tap on the prompt starts; a device delivers a copy each time.
  private Intent tap(Notification n) throws Exception {
    n.contentIntent.send();
    // Each call gives its own intent, so the same prompt can be tapped once for the running
    // activity and once for a cold start.
    return new Intent(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void launchAnswersStatusCalls() throws Exception {
    start(null);
    String js = call("getStatus", "{}");
    System.out.println("getStatus: " + js);
    assertHas(js, "fromNative({'save':false,'callbackId':'1','pluginId':'RunDetector',"
      + "'methodName':'getStatus','success':true,'data':{'enabled':false,'walking':false,'tracking':false}");
    call("setTracking", "{'tracking':true}");
    assertHas(call("getStatus", "{}"), "'tracking':true");
    // Nothing has been tapped yet, so there is no stored request.
    assertHas(call("consumeStartRequest", "{}"), "'start':false");
  }

  @Test
  public void enableRegistersRunningAndWalkingWhenAsked() throws Exception {
    start(null);
    enable(false);
    // With walking false only running is registered: a walking enter sends nothing, and a running
    // exit makes the first broadcast.
    detect(WALKING, ACTIVITY_TRANSITION_ENTER);
    assertEquals(0, broadcasts());
    detect(RUNNING, ACTIVITY_TRANSITION_EXIT);
    assertEquals(1, broadcasts());
    // Enabling again with walking true re-registers, after which a walking enter also sets moving.
    enable(true);
    detect(WALKING, ACTIVITY_TRANSITION_ENTER);
    assertTrue(moving());
  }

  @Test
  public void enableIsRejectedWhenPermissionRefused() throws Exception {
    start(null);
    String id = post("enable", "{}");
    // Without the permission the plugin asks for it; the call stays open until the denial is
    // delivered below with the recorded request code.
    ShadowActivity.PermissionsRequest req =
      await(() -> shadowOf(controller.get()).getLastRequestedPermission());
    controller.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
      new int[] { PackageManager.PERMISSION_DENIED });
    assertHas(answer(id), "Physical activity permission denied");
    assertHas(call("getStatus", "{}"), "'enabled':false");
  }

  @Test
  public void disableRemovesRegistration() throws Exception {
    start(null);
    enable(false);
    detect(RUNNING, ACTIVITY_TRANSITION_ENTER);
    assertHas(call("disable", "{}"), "'enabled':false");
    detect(RUNNING, ACTIVITY_TRANSITION_EXIT);
    // The single broadcast is the enter before disable; the exit after it reaches no registration.
    assertEquals(1, broadcasts());
    // A run that was going on at disable does not hide the next one.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
    enable(false);
    detect(RUNNING, ACTIVITY_TRANSITION_ENTER);
    // Five minutes later a new enter still sets the alarm a full 90 000 ms ahead.
    assertEquals(SystemClock.elapsedRealtime() + 90_000, alarm().getTriggerAtMs());
  }

  @Test
  public void runEnterMarksSessionAndSetsConfirmAlarm() throws Exception {
    start(null);
    enable(false);
    detect(RUNNING, ACTIVITY_TRANSITION_ENTER);
    assertTrue(moving());
    // The alarm is 90 000 ms after the enter, on the elapsed-realtime clock.
    assertEquals(SystemClock.elapsedRealtime() + 90_000, alarm().getTriggerAtMs());
    detect(RUNNING, ACTIVITY_TRANSITION_EXIT);
    assertFalse(moving());
  }

  @Test
  public void confirmedRunPromptsUntilExit() throws Exception {
    Notification n = promptRun();
    assertEquals("run_detect", n.getChannelId());
    assertEquals("Looks like you're running", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Start tracking", n.actions[0].title.toString());
    // Leaving the run cancels the prompt that is showing.
    detect(RUNNING, ACTIVITY_TRANSITION_EXIT);
    assertTrue(notifications().isEmpty());
  }

  @Test
  public void noPromptUnlessRunIsConfirmed() throws Exception {
    start(null);
    enable(false);
    detect(RUNNING, ACTIVITY_TRANSITION_ENTER);
    assertNoPrompt(Duration.ofSeconds(60)); // too early
    call("setTracking", "{'tracking':true}");
    // The clock now totals 90 s after the enter, the point where a prompt would be due, so only
    // tracking holds it back.
    assertNoPrompt(Duration.ofSeconds(30)); // tracking
    call("setTracking", "{'tracking':false}");
    // Tracking is switched off again so that the next checks test one reason at a time.
    detect(RUNNING, ACTIVITY_TRANSITION_EXIT);
    assertNoPrompt(Duration.ofSeconds(90)); // session ended
    detect(RUNNING, ACTIVITY_TRANSITION_ENTER);
    call("disable", "{}");
    assertNoPrompt(Duration.ofSeconds(90)); // disabled
  }

  @Test
  public void promptsOncePerSessionAndEvery45Minutes() throws Exception {
    promptRun();
    detect(RUNNING, ACTIVITY_TRANSITION_EXIT);
    detect(RUNNING, ACTIVITY_TRANSITION_ENTER);
    assertNoPrompt(Duration.ofSeconds(90)); // 3 minutes after the last prompt
    // By now 90 s plus 45 min have passed since the first prompt, and this second session has not
    // yet been prompted, so it gets one.
    fireCheck(Duration.ofMinutes(45));
    assertEquals(1, notifications().size());
    // Clearing the shade lets the next check show whether a second prompt came.
    nm().cancelAll();
    assertNoPrompt(Duration.ofMinutes(45)); // this session was prompted
  }

  @Test
  public void tapHandsStartRequestToWebLayer() throws Exception {
    Notification n = promptRun();
    Intent tap = tap(n);
    // Running activity: the web layer's listener gets the event.
    String listener = post("addListener", "{'eventName':'startRequested'}");
    controller.newIntent(tap);
    answer(listener);
    // The request is still stored after the listener got the event, so the web layer can still
    // take it once.
    assertHas(call("consumeStartRequest", "{}"), "'start':true");
    // Cold start: the request is stored until the web layer asks, once.
    start(tap(n));
    assertHas(call("consumeStartRequest", "{}"), "'start':true");
    // The second ask gets false, so a request is handed over only once.
    assertHas(call("consumeStartRequest", "{}"), "'start':false");
  }
}
