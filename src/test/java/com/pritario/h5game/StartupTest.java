/*
 * Runs the whole start-up chain in one test method, in a fixed order. It checks the manifest's
 * Application and the SDK init log it writes, then builds the launcher activity from the package's
 * launch intent and moves the main looper's clock up to the splash hand-off. Finally it builds
 * MainActivity from the intent the splash started and checks the WebView's load, bridge and
 * settings, plus the window's orientation and keep-screen-on flag. Each stage uses what the one
 * before it produced, so the steps cannot be reordered.
 */
package com.pritario.h5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pritario.h5game.activity.MainActivity;
import com.pritario.h5game.web.NativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * Starts the app the way Android does: the Application and the launcher activity come from the
 * manifest, the splash time passes, and MainActivity comes up. Prints what it saw.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void launcherShowsSplashThenGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application: " + app.getClass().getName());
        assertEquals(MainApplication.class, app.getClass());
        // GameTestBase.logged is static, so it works here even though this class does not extend
        // the base; the init log line must begin with "init[" followed by the Application's
        // toString.
        assertTrue(GameTestBase.logged("ChannelSdk", "init[" + app));

        // The launcher class is read from the launch intent rather than named, so the test follows
        // whatever activity the manifest marks as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // At 1999 ms, one millisecond before the hand-off, the splash shows exactly one content
        // child and has started nothing yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        System.out.println("[start] launcher activity: " + splash.getClass().getName());
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // The single extra millisecond brings the total to 2000 ms. That lets the splash's delayed
        // task start MainActivity and finish the splash, which pins the hand-off to exactly 2000
        // ms from either side.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // MainActivity is built from the intent the splash actually sent, so anything that intent
        // carries reaches the activity just as on a device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the tasks the activity posted during setup before the WebView and its settings are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView page = shadowOf(webView);
        System.out.println("[start] activity shown: " + main.getClass().getName());
        System.out.println("[start] WebView loads: " + page.getLastLoadedUrl()
                + " headers " + page.getLastAdditionalHttpHeaders());
        System.out.println("[start] Native registered: " + page.getJavascriptInterface("Native"));

        // The first load goes to the login address and carries a Referer header.
        assertEquals("https://game-login.example/login/login", page.getLastLoadedUrl());
        assertEquals("https://cdn.game.example/", page.getLastAdditionalHttpHeaders().get("Referer"));
        assertTrue(page.getJavascriptInterface("Native") instanceof NativeBridge);
        assertSame(main, page.getDownloadListener());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getUserAgentString().endsWith("H33Shell/3"));
        // File access is expected to be switched off on the game WebView.
        assertFalse(settings.getAllowFileAccess());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
