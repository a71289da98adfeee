/*
 * Drives the bridge calls that reach the channel SDK stubs and checks two kinds of answer: the
 * JSON sent to the page, read back through pageReceived, and the lines the stubs log under the
 * ChannelSdk tag as method[args]. Delayed answers are checked with passMillis, stopping one
 * millisecond short of the delay to prove nothing arrives early. Tests that need an account sign
 * in first through login, because logout, cancellation and the userId fields use the uid the
 * sign-in produced.
 */
package com.pritario.h5game.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;

import com.pritario.h5game.GameTestBase;
import com.shjuhe.sdk.SdkFunction;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** The bridge calls that go through the channel SDK, from the page's call to its answer. */
public class NativeBridgeSdkTest extends GameTestBase {

    /**
     * Returns the uid the page was given, so later asserts compare against that same account; the
     * stub login makes a new random uid each time, so it cannot be written as a literal.
     */
    private String login() throws Exception {
        bridge.loginSDK();
        idle();
        return pageReceived("loginSDK").getString("userId");
    }

    @Test
    public void loginSendsTheSignedInAccountToThePage() throws Exception {
        bridge.loginSDK();
        idle();
        JSONObject reply = pageReceived("loginSDK");
        assertEquals(1, reply.getInt("result"));
        // uid and token are random per sign-in, so the expected values are read from the stub's
        // stored login data instead.
        assertEquals(SdkFunction.getLoginData().get("uid"), reply.getString("userId"));
        assertEquals(SdkFunction.getLoginData().get("token"), reply.getString("token"));
    }

    @Test
    public void logoutAndSwitchReachThePageOneSecondLater() throws Exception {
        String uid = login();
        bridge.logout();
        // The logout answer is delayed by exactly 1000 ms: at 999 ms the page has seen nothing,
        // and one more millisecond delivers it.
        passMillis(999);
        assertFalse(page.getLastEvaluatedJavascript().contains("receiveLogout"));
        passMillis(1);
        JSONObject reply = pageReceived("receiveLogout");
        assertEquals(1, reply.getInt("result"));
        assertEquals(uid, reply.getString("userId"));

        // The user was cleared, so switching now reports nobody.
        bridge.switchAccount();
        passMillis(1000);
        assertFalse(pageReceived("receiveLogout").has("userId"));
    }

    @Test
    public void accountSwitchSupportIsAnswered() throws Exception {
        bridge.isSupportAccountSwitch();
        idle();
        assertTrue(pageReceived("isSupportAccountSwitch").getBoolean("result"));
    }

    @Test
    public void realNameCheckAnswersWithTheRequestAndSkipsMalformedJson() throws Exception {
        bridge.verifyUserInfo("{\"name\":\"Li\"}");
        idle();
        JSONObject reply = pageReceived("onIdentification");
        assertEquals(0, reply.getInt("result"));
        assertFalse(reply.getBoolean("verified"));
        // Status 3 means verified; the stub always answers status 0, so verified is false and
        // result is 0.
        assertEquals(reply.getInt("status") == 3, reply.getBoolean("verified"));
        assertEquals("Li", reply.getJSONObject("request").getString("name"));
        assertTrue(logged("ChannelSdk", "channelRealInformation[{\"name\":\"Li\"}]"));

        // Input that is not valid JSON must leave the page untouched, which is shown by comparing
        // the last evaluated script before and after; only a JSDK log line records it.
        String before = page.getLastEvaluatedJavascript();
        bridge.verifyUserInfo("{name:");
        idle();
        assertEquals(before, page.getLastEvaluatedJavascript());
        assertTrue(logged("JSDK", "Invalid JSON for verifyUserInfo: {name:"));
    }

    @Test
    public void channelCheckEchoesTheType() throws Exception {
        bridge.channelCallback(2);
        idle();
        JSONObject reply = pageReceived("channelCallback");
        assertEquals(2, reply.getInt("xjgame_type"));
        assertEquals(SdkFunction.getChannelName(), reply.getString("channelName"));
    }

    @Test
    public void rechargeSendsTheOrderAndIsAnsweredUnpaid() {
        bridge.showRecharge("{\"order\":\"o-1\",\"amount\":\"6\",\"product_id\":\"p1\"}");
        idle();
        // The stub pay logs the order map as key=value pairs, and each entry is looked for in that
        // line; values are checked only for the three fields the page sent, so every other key has
        // to be filled in by the bridge.
        String[] fields = {"role_id", "role_name", "server_id", "server_name", "level", "order=o-1", "amount=6",
                "product_id=p1", "product_name", "extend", "notify_url", "game_sign"};
        for (String field : fields) {
            assertTrue(field, logged("ChannelSdk", field));
        }
        assertTrue(logged("JSDK", "[SdkInitializer] 支付失败"));
    }

    @Test
    public void roleReportUploadsAllFields() {
        bridge.subUserInfo("{\"role_name\":\"Hero\",\"level\":\"9\",\"type\":\"levelUp\"}");
        idle();
        // Only role_name, level and type come from the page, yet all seventeen keys must appear in
        // the logged role map.
        String[] fields = {"server_id", "server_name", "role_id", "role_name=Hero", "level=9", "balanceid",
                "balancename", "balancenum", "vip", "power", "gender", "professionid", "profession", "turn_level",
                "type=levelUp", "partyid", "partyname"};
        for (String field : fields) {
            assertTrue(field, logged("ChannelSdk", field));
        }
    }

    @Test
    public void channelRegisterPassesParams() {
        bridge.channelRegister("{\"uid\":\"u7\",\"phone\":\"123\"}");
        idle();
        // The expected text fixes the key order and shows that missing account and channel are
        // sent as empty strings; it stops after phone, so further keys may follow.
        assertTrue(logged("ChannelSdk", "channelRegister[{\"uid\":\"u7\",\"account\":\"\",\"channel\":\"\",\"phone\":\"123\""));
    }

    @Test
    public void cancellationPageGetsTheSignedInUid() throws Exception {
        String uid = login();
        bridge.openCancellation("{\"role_name\":\"Hero\"}");
        idle();
        // uid comes from the sign-in, not the page, and is placed before the page's own keys.
        assertTrue(logged("ChannelSdk", "openCancellation[" + activity + ", {\"uid\":\"" + uid + "\",\"role_name\":\"Hero\""));
    }

    @Test
    public void forumAndGameCenterOpen() {
        bridge.openForum("{\"appName\":\"H33\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"serverName\":\"S1\"}");
        bridge.startGameCenter();
        idle();
        // The four page fields go to the five-argument GameFunction.openForum, while
        // startGameCenter reaches SdkFunction.openForum with only the activity, hence the two
        // different log lines.
        assertTrue(logged("ChannelSdk", "openForum[" + activity + ", H33, r1, Hero, S1]"));
        assertTrue(logged("ChannelSdk", "openForum[" + activity + "]"));
    }

    @Test
    public void customerChatGetsAnalysisUidAndRole() {
        bridge.startChatWeb("{\"uid\":\"u1\",\"role_name\":\"Hero\",\"level\":\"3\"}");
        // Checked without idle, so this call reaches the stub at once; level moves into an
        // analysis JSON whose other three keys are blank, and uid and role_name go as separate
        // arguments.
        assertTrue(logged("ChannelSdk", "startChatWeb[" + activity
                + ", {\"game_name\":\"\",\"level\":\"3\",\"vip\":\"\",\"server_name\":\"\"}, u1, Hero]"));
    }

    @Test
    public void entranceBeforeGameNeedsNoJumpHere() {
        bridge.backGameEntranceBefore();
        idle();
        assertTrue(logged("JSDK", "No pre-game entrance action required"));
    }

    @Test
    public void cancelPrivacyEndsTheProcess100msLater() {
        bridge.cancelPrivacy();
        assertTrue(logged("ChannelSdk", "cancelPrivacy[" + activity + "]"));
        // The kill comes 100 ms after cancelPrivacy is logged; ShadowProcess only records it, so
        // the test run goes on.
        passMillis(99);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        passMillis(1);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void exitGameQuitsAtOnceOrAfterTheChannelDialog() {
        assertFalse(bridge.isChannelExit());
        bridge.exitGame(1);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel must leave the activity running; a second exitGame(1) is needed to get a fresh
        // dialog for the exit path.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        bridge.exitGame(1);
        idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertQuits(() -> again.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // With 0 the game quits from the call itself, with no dialog to click.
        assertQuits(() -> bridge.exitGame(0));
    }
}
