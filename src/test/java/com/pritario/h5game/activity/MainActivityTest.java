/*
 * Tests the running MainActivity that GameTestBase starts. They check that lifecycle and system
 * callbacks are forwarded to the channel SDK, that EventBus events turn into calls of page
 * JavaScript functions, that the back key brings up a quit dialog, and that downloads are handled.
 * SDK forwarding is seen only through ShadowLog lines of the form "call[" plus the activity's
 * toString, so the checks match on that prefix rather than on the whole message.
 */
package com.pritario.h5game.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import com.pritario.h5game.GameTestBase;
import com.pritario.h5game.common.EventParam;
import com.pritario.h5game.sdk.LoginXJ;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends GameTestBase {

    @Test
    public void lifecycleReachesSdkAndWebViewAndDestroyCleansUp() {
        // A full background and foreground cycle makes each of onStart, onRestart, onResume,
        // onPause and onStop reach the SDK, and makes pause and resume reach the WebView.
        controller.pause().stop().restart().start().resume();
        assertTrue(page.wasOnPauseCalled());
        assertTrue(page.wasOnResumeCalled());
        for (String call : new String[] {"onStart", "onRestart", "onResume", "onPause", "onStop"}) {
            assertTrue(call, logged("ChannelSdk", call + "[" + activity));
        }
        activity.onWindowFocusChanged(true);
        assertTrue(logged("ChannelSdk", "onWindowFocusChanged[" + activity + ", true]"));
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Gaining focus sets the immersive sticky flag; the mask isolates that bit from the other
        // system UI flags.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://a.example/"));
        activity.startActivity(intent);
        assertTrue(logged("ChannelSdk", "startActivity[" + activity + ", " + intent));
        activity.startActivityForResult(intent, 5);
        // receiveResult answers the earlier startActivityForResult with request code 5; RESULT_OK
        // is -1, hence "5, -1, null" in the log.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(logged("ChannelSdk", "onActivityResult[" + activity + ", 5, -1, null]"));
        controller.newIntent(intent);
        assertTrue(logged("ChannelSdk", "onNewIntent[" + activity));
        activity.onRequestPermissionsResult(7, new String[] {"p"}, new int[] {0});
        assertTrue(logged("ChannelSdk", "onRequestPermissionsResult[" + activity + ", 7, [p], [0]]"));

        // Destroy goes through pause and stop first, in the real order. Afterwards the activity
        // must be off the EventBus and the WebView destroyed.
        controller.pause().stop().destroy();
        assertTrue(logged("ChannelSdk", "onDestroy[" + activity));
        assertFalse(EventBus.getDefault().isRegistered(activity));
        assertTrue(page.wasDestroyCalled());
        // The SDK singletons no longer hold the activity.
        assertEquals("0", LoginXJ.getInstance().jsToGetData("anything"));
    }

    @Test
    public void eventsReachTheirPageFunctionAndOthersAreDropped() throws Exception {
        // A JSONObject payload and a String payload both arrive at the page as one quoted JSON
        // string. pageReceived unquotes it, so the escaped quote in b\"c comes back as b"c.
        EventBus.getDefault().post(new EventParam(EventParam.EventType.ToJsPayResult, new JSONObject("{\"code\":3}")));
        assertEquals(3, pageReceived("onPayResult").getInt("code"));
        EventBus.getDefault().post(new EventParam(EventParam.EventType.ToJsExitInGame, "{\"a\":\"b\\\"c\"}"));
        assertEquals("b\"c", pageReceived("exitInGame").getString("a"));

        String before = page.getLastEvaluatedJavascript();
        // An unknown event type and a null event evaluate no script at all; each only writes a
        // JSDK log line.
        EventBus.getDefault().post(new EventParam(12345, "{}"));
        activity.onMessageEvent(null);
        assertEquals(before, page.getLastEvaluatedJavascript());
        assertTrue(logged("JSDK", "Unhandled event type: 12345"));
        assertTrue(logged("JSDK", "Received null event"));
    }

    @Test
    public void backKeyAsksBeforeQuitting() {
        // Back is consumed (true) and opens a confirmation dialog instead of closing the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出游戏", shadowOf(dialog).getTitle().toString());
        // The negative button closes the dialog and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button quits. assertQuits traps the exit call and expects status 0, and the
        // activity is also finishing.
        assertQuits(() -> again.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadOpensViewerOrIsLogged() {
        // A download is handed to a VIEW intent that carries its URL.
        activity.onDownloadStart("https://cdn.example/game.apk", "ua", "", "application/vnd.android.package-archive", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://cdn.example/game.apk", view.getDataString());

        // checkActivities(true) makes startActivity fail when no app resolves the intent. The
        // second download then starts nothing and is only logged.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.onDownloadStart("https://cdn.example/other.apk", "ua", "", "", 10);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(logged("JSDK", "No app can handle download url: https://cdn.example/other.apk"));
    }
}
