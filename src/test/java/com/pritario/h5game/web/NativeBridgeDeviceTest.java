/*
 * Gets the bridge from GameTestBase, the object the page sees as "Native", and calls its Java
 * methods directly as page script would. Device state is set beforehand through Robolectric
 * shadows. Several answers are checked only through the JSDK log or the shadows' records of
 * started activities and toasts.
 */
package com.pritario.h5game.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.Surface;
import android.widget.Toast;

import com.pritario.h5game.GameTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.TimeZone;

/** The bridge calls that the app answers itself, from storage and the device. */
public class NativeBridgeDeviceTest extends GameTestBase {

    @Test
    public void savedDataPersistsAndMissingKeysReadZero() {
        // Values go into the "h33_shell" shared preferences, and a key that was never saved reads
        // as the string "0", not null.
        bridge.saveData("level", "12");
        assertEquals("12", bridge.getData("level"));
        assertEquals("12", activity.getSharedPreferences("h33_shell", 0).getString("level", null));
        assertEquals("0", bridge.getData("never-saved"));
    }

    @Test
    public void deviceIdIsStable() {
        String id = bridge.getDeviceId();
        assertEquals(36, id.length());
        // A second NativeBridge on the same activity returns the same id.
        assertEquals(id, new NativeBridge(activity, webView).getDeviceId());
    }

    @Test
    public void webViewInfoDescribesBridgeAndProviderWhenKnown() throws Exception {
        JSONObject info = new JSONObject(bridge.getWebViewInfo());
        assertEquals("Native", info.getString("bridgeName"));
        assertEquals(35, info.getInt("apiLevel"));
        assertEquals(bridge.getDeviceId(), info.getString("deviceId"));
        assertEquals("https://game-login.example/login/login", info.getString("currentUrl"));
        assertTrue(info.getString("userAgent").endsWith("H33Shell/3"));
        // While the WebView provider is unknown, the provider keys are left out entirely. Once a
        // provider package is set, both its name and its version appear.
        assertFalse(info.has("providerPackage"));

        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        info = new JSONObject(bridge.getWebViewInfo());
        assertEquals("com.google.android.webview", info.getString("providerPackage"));
        assertEquals("130.0", info.getString("providerVersion"));
    }

    @Test
    public void deviceInfoGivesNegativeHalfHourOffset() {
        TimeZone previous = TimeZone.getDefault();
        // Pacific/Marquesas has a negative offset with non-zero minutes, which checks both the
        // sign and the minutes in GMT-09:30. The default zone is restored in finally so that later
        // tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Marquesas"));
        try {
            bridge.initDevInfo();
        } finally {
            TimeZone.setDefault(previous);
        }
        // initDevInfo returns nothing checked here; its JSON result is seen only in the JSDK log.
        assertTrue(logged("JSDK", "\"gmtOffset\":\"GMT-09:30\""));
        assertTrue(logged("JSDK", "\"channelName\":\"" + bridge.getChannelName() + "\""));
    }

    @Test
    public void channelNameAndAgreement() {
        assertEquals("local", bridge.getChannelName());
        assertEquals("", bridge.getAgreement());
    }

    @Test
    public void deviceStateIsRead() {
        // Battery level is read from the BatteryManager capacity property.
        shadowOf(activity.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        assertEquals(42, bridge.getBatteryLevel());

        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(bridge.hasSimCard());
        // A SIM that needs a PIN still counts as present; only the absent state reads as false
        // here.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
        assertTrue(bridge.hasSimCard());

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // On a cellular-only network the wifi level is 0, and the signal level falls back to the
        // mobile dBm level.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertFalse(bridge.isWifi());
        assertEquals(0, bridge.getWifiLevel());
        assertEquals(bridge.getMobileDbmLevel(), bridge.getSignalLevel());

        // Adding the wifi transport to the same capabilities object switches to wifi. An RSSI of
        // -50 gives level 4, which then becomes the signal level too.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-50);
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        assertTrue(bridge.isWifi());
        assertEquals(4, bridge.getWifiLevel());
        assertEquals(4, bridge.getSignalLevel());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        assertTrue(bridge.checkPermission(Manifest.permission.INTERNET));
        assertFalse(bridge.checkPermission(Manifest.permission.CAMERA));
    }

    @Test
    public void notchAndRotationComeFromTheDisplay() {
        assertEquals(0, bridge.getNotchSize());
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // A cutout with only an 80 px top safe inset gives a notch size of 80, the largest of the
        // four insets.
        display.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 600, 80), null, null));
        display.setRotation(Surface.ROTATION_90);
        assertEquals(80, bridge.getNotchSize());
        assertEquals(Surface.ROTATION_90, bridge.getScreenRotation());
    }

    @Test
    public void tipShowsALongToast() {
        // The toast is posted to the main thread, so idle must run before it can be read.
        bridge.showTip("saved");
        idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void openUrlStartsABrowserUnlessEmpty() {
        // An empty URL starts nothing. Otherwise a browsable VIEW intent is started, and it is
        // recorded on the Application rather than the activity.
        bridge.openUrl("");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        bridge.openUrl("https://news.example/1");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/1", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void refreshLoadsTheLoginAddress() {
        // The reload is posted, so it needs idle. It goes to the game.example login address, whose
        // host differs from the game-login.example host of the first load.
        bridge.refreshGame("{}");
        idle();
        assertEquals("https://game.example/login/login", page.getLastLoadedUrl());
    }

    @Test
    public void loggedOnlyCallsChangeNothing() throws Exception {
        // Each of the nine calls below is expected to write exactly one log line and do nothing
        // else: no script is run and no activity is started.
        String before = page.getLastEvaluatedJavascript();
        int logs = ShadowLog.getLogs().size();
        bridge.deleteAccount();
        bridge.showAgreementDialog();
        bridge.submitGiftCode("GIFT");
        bridge.extraChanged(1, "r");
        bridge.extraChanged(2, "r", "d");
        // The page's bridge hands JS numbers only to primitive parameters.
        NativeBridge.class.getMethod("setAntiAddictTimeLimited", long.class, int.class).invoke(bridge, 60L, 1);
        bridge.dismissFloatView();
        bridge.switchRoles();
        bridge.showVipWindow();
        idle();
        assertEquals(before, page.getLastEvaluatedJavascript());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Nine calls give nine new log lines, so adding a call here means raising the count.
        assertEquals(logs + 9, ShadowLog.getLogs().size());
    }
}
