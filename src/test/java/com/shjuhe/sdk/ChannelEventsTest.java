/*
 * Feeds channel events straight into the callback that ChannelSdkContext.init stored, then checks
 * the page reply or the JSDK log line each code causes. The test sits in com.shjuhe.sdk because
 * that field is package-private, and it is null until init has run.
 */
package com.shjuhe.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritario.h5game.GameTestBase;

import org.junit.Test;

/** Events that the channel SDK raises by itself, through the callback the app gave it. */
public class ChannelEventsTest extends GameTestBase {

    @Test
    public void failedLoginReachesThePage() throws Exception {
        // Code 1 is a failed sign-in, so the page gets loginSDK with result 0.
        ChannelSdkContext.callback.onEvent(1, "failed", null);
        assertEquals(0, pageReceived("loginSDK").getInt("result"));
    }

    @Test
    public void channelAccountSwitchLogsOut() throws Exception {
        ChannelSdkContext.callback.onEvent(10, "switch", null);
        // Code 10 is answered like a logout, with the same 1000 ms delay.
        passMillis(1000);
        assertEquals(1, pageReceived("receiveLogout").getInt("result"));
    }

    @Test
    public void noticesAreLoggedAndAccountDeletionQuits() {
        ChannelSdkContext.callback.onEvent(998, "login within 15 days", null);
        ChannelSdkContext.callback.onEvent(999, "deletion pending", null);
        ChannelSdkContext.callback.onEvent(5, "cancelled", null);
        assertTrue(logged("JSDK", "15天登录通知: login within 15 days"));
        assertTrue(logged("JSDK", "账号注销通知: deletion pending"));
        assertTrue(logged("JSDK", "支付取消"));
        // Code 997, account deleted, ends the game.
        assertQuits(() -> ChannelSdkContext.callback.onEvent(997, "account deleted", null));
        assertTrue(activity.isFinishing());
    }
}
