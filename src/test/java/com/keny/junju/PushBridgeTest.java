/*
 * Drives the PushBridge plugin that a Robolectric-built MainActivity loads, calling execute with
 * JSON argument arrays and reading each reply through a recording callback. Before each test the
 * bridge's static state is cleared and the process is marked foreground, because tests change
 * these statics and process importance decides whether an incoming call reaches the page at once.
 * The main looper is drained after each call and before each URL check, so posted results and page
 * loads have run.
 */
package com.keny.junju;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PushBridge.PushBridge;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// Each job of PushBridge, with the plugin that Cordova loads from config.xml when MainActivity starts.
@RunWith(RobolectricTestRunner.class)
public class PushBridgeTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PushBridge plugin;
    private PluginResult result;
    /**
     * Keeps the latest result in the field for the test to read, instead of sending it on.
     */
    private final CallbackContext callback = new CallbackContext("1", null) {
        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    };

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        plugin = (PushBridge) webView().getCordovaWebView().getPluginManager().getPlugin("PushBridge");
        // These are statics shared by all tests in the JVM, so a value left by one test would leak
        // into the next.
        PushBridge.webAppReady = false;
        PushBridge.callParams = "";
        setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    private SystemWebView webView() {
        // Relies on the Cordova system web view carrying the view id 100.
        return activity.findViewById(100);
    }

    private String lastUrl() {
        // Draining first lets any loadUrl posted to the main thread run before the last URL is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private static String notifyUrl(String params) {
        // The && guard means the call does nothing if the page has not defined the handler.
        return "javascript:window['_onPushNotify_']&&window['_onPushNotify_']('" + params + "')";
    }

    private void setImportance(int importance) {
        // This is the only process registered, so the importance set here is the one reported for
        // the app's package.
        RunningAppProcessInfo info = new RunningAppProcessInfo(activity.getPackageName(), 1, null);
        info.importance = importance;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
    }

    private PluginResult exec(String action, String... args) throws JSONException {
        // Clearing first makes a missing reply show as null rather than as the previous test
        // step's result.
        result = null;
        // A true return means the action was recognised.
        assertTrue(plugin.execute(action, new JSONArray(List.of(args)), callback));
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void getTokenAnswersTheRegistrationId() throws JSONException {
        String token = exec("getToken").getStrMessage();
        assertFalse(token.isEmpty());
        // The stub makes the id once and reuses it, so both calls answer the same token.
        assertEquals(token, exec("getToken").getStrMessage());
    }

    @Test
    public void showCallViewOpensTheCallScreenAndNeedsThreeArguments() throws JSONException {
        assertEquals("success", exec("showCallView", "ch1", "dev7", "101").getStrMessage());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ch1", started.getStringExtra("channel"));
        assertEquals("dev7", started.getStringExtra("devid"));
        assertEquals("101", started.getStringExtra("roomno"));
        // With only two arguments, reading the third index of the JSONArray throws.
        assertThrows(JSONException.class, () -> exec("showCallView", "ch1", "dev7"));
    }

    @Test
    public void toastShowsTheMessageLong() throws JSONException {
        assertEquals(PluginResult.Status.OK.ordinal(), exec("toast", "hello").getStatus());
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void checkNotifyHandsPendingParamsOnceAndMarksThePageReady() throws JSONException {
        PushBridge.callParams = "p1";
        assertEquals("p1", exec("checkNotify").getStrMessage());
        assertTrue(PushBridge.webAppReady);
        // The pending params are handed over once, then cleared to "".
        assertEquals("", exec("checkNotify").getStrMessage());
    }

    @Test
    public void incomingCallReachesTheReadyPageEscaped() throws JSONException {
        exec("checkNotify");
        // Escaping turns ' into \', a backslash into a double backslash, and a newline into \n, so
        // the text fits inside the single-quoted JavaScript string.
        PushBridge.onCallMesssage(activity, Map.of("callParams", "a'b\\c\nd"));
        assertEquals(notifyUrl("a\\'b\\\\c\\nd"), lastUrl());
        assertEquals("", PushBridge.callParams);
        assertEquals("a'b\\c\nd", PushBridge.callParams_backup);
    }

    @Test
    public void callWaitsWhileTheAppIsBehindAndComesOnResume() throws JSONException {
        exec("checkNotify");
        setImportance(RunningAppProcessInfo.IMPORTANCE_VISIBLE);
        // VISIBLE is not FOREGROUND, so the call is held and no new URL is loaded.
        String before = lastUrl();
        PushBridge.onCallMesssage(activity, Map.of("callParams", "p2"));
        assertEquals(before, lastUrl());
        assertEquals("p2", PushBridge.callParams);

        setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Resuming while in the foreground delivers the held params.
        controller.pause().resume();
        assertEquals(notifyUrl("p2"), lastUrl());
    }

    @Test
    public void openDoorButtonCallsThePageWithTheLastCallParams() throws JSONException {
        exec("showCallView", "ch1", "dev7", "101");
        CallActivity call = Robolectric.buildActivity(CallActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Room 101, device dev7", ((TextView) call.findViewById(R.id.call_info)).getText().toString());

        // The open-door call uses the backup copy, which survives after callParams is cleared on
        // delivery.
        PushBridge.callParams_backup = "p3";
        call.findViewById(R.id.open_door).performClick();
        assertEquals("javascript:window['_opendoor_']&&window['_opendoor_']('p3')", lastUrl());
    }

    @Test
    public void destroyResetsStateAndUnregistersBothReceivers() {
        PushBridge.webAppReady = true;
        PushBridge.callParams = "p4";
        // One receiver each for the call and open-door actions, both registered on the
        // application.
        assertEquals(2, bridgeReceivers());
        controller.pause().stop().destroy();
        assertFalse(PushBridge.webAppReady);
        assertEquals("", PushBridge.callParams);
        assertEquals(0, bridgeReceivers());
    }

    private long bridgeReceivers() {
        return shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(PushBridge.MSG_CALL) || r.intentFilter.hasAction(PushBridge.MSG_OPEN_DOOR))
                .count();
    }

    @Test
    public void unknownActionIsRefused() throws JSONException {
        // Unknown actions return false and send no result.
        assertFalse(plugin.execute("nope", new JSONArray(), callback));
    }
}
