package com.pritario.h5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pritario.h5game.activity.MainActivity;
import com.pritario.h5game.web.NativeBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.security.Permission;
import java.time.Duration;

/**
 * Starts MainActivity as the app does and hands tests its WebView, the page's view of it and the
 * Native bridge that the activity registered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected ShadowWebView page;
    protected NativeBridge bridge;

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = shadowOf(webView);
        bridge = (NativeBridge) page.getJavascriptInterface("Native");
    }

    @After
    public void closeGame() {
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, running the tasks that come due. */
    protected static void passMillis(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The payload of the last call the page received, checked to be a call of {@code function}. */
    protected JSONObject pageReceived(String function) throws JSONException {
        String script = page.getLastEvaluatedJavascript();
        String prefix = "window[\"" + function + "\"] && window[\"" + function + "\"](";
        assertTrue("page got: " + script, script != null && script.startsWith(prefix));
        String quoted = script.substring(prefix.length(), script.length() - 2);
        return new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
    }

    protected static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Runs the action and the tasks it posts, and checks that they end the process with code 0. */
    protected static void assertQuits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped(status);
            }
        });
        try {
            action.run();
            idle();
            fail("the app did not quit");
        } catch (ExitTrapped exit) {
            assertEquals(0, exit.status);
        } finally {
            System.setSecurityManager(previous);
        }
    }

    private static final class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            this.status = status;
        }
    }
}
