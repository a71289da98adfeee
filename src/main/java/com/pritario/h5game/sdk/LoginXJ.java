/*
 * Bridges calls from the game's JavaScript page to the channel SDK (SdkFunction, GameFunction) and
 * reports results back by posting EventParam events on the default EventBus. One shared instance
 * holds a weak reference to MainActivity, which setActivity must supply before any method that
 * needs it; those methods log and return when the reference is missing or has been collected. Many
 * SDK calls are queued onto the main thread through TaskManager, so they run after the JS-facing
 * method has already returned. The user field holds the uid and token stored by loginSucc, is read
 * by cancellation and logout, and is cleared on logout, quit and cleanup.
 */
package com.pritario.h5game.sdk;

import android.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.pritario.h5game.activity.MainActivity;
import com.pritario.h5game.common.EventParam;
import com.pritario.h5game.config.AppConfig;
import com.pritario.h5game.manager.TaskManager;
import com.pritario.h5game.storage.ShellStorage;
import com.shjuhe.GameFunction;
import com.shjuhe.sdk.SdkFunction;
import com.shjuhe.sdk.callback.ExitListener;
import com.shjuhe.sdk.callback.OnChannelCallBack;
import com.shjuhe.sdk.callback.RealNameCallBack;
import com.shjuhe.xieyi.FirstActivityBase;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginXJ {
    private static final String TAG = AppConfig.TAG;
    
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same user and activity reference.
     */
    private static final LoginXJ INSTANCE = new LoginXJ();
    
    /**
     * Weak so this long-lived singleton does not keep a finished activity in memory; it is null
     * until setActivity and again after cleanup.
     */
    private WeakReference<MainActivity> activityRef;
    /**
     * Final and reused: logins overwrite its fields and logout, quit and cleanup clear them
     * instead of replacing the object.
     */
    private final UserInfo user = new UserInfo();
    
    private LoginXJ() {}
    
    public static LoginXJ getInstance() {
        return INSTANCE;
    }
    
    public void setActivity(MainActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }
    
    /**
     * Returns null both when setActivity was never called and when the activity has already been
     * garbage-collected, so callers only need one check.
     */
    private MainActivity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }
    
    public void jsToLoginSDK() {
        Log.i(TAG, "[LoginXJ] 开始调用登录SDK");
        
        // The activity is resolved once here and captured by the lambda, which holds it strongly
        // until the queued task runs.
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot login");
            return;
        }
        
        TaskManager.executeMainThread(() -> {
            // The SDK's static isLogining flag is set back to false immediately before each login
            // call.
            SdkFunction.isLogining = false;
            SdkFunction.login(activity);
        });
    }
    
    public void jsToOpenCancellation(JSONObject jsonObject) {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot open cancellation");
            return;
        }
        
        TaskManager.executeMainThread(() -> {
            // uid comes from the login stored by loginSucc; the other fields are copied from the
            // page's object, where optString turns a missing key into an empty string.
            JSONObject params = new JSONObject();
            try {
                params.put("uid",user.getUserId());
                params.put("role_name", jsonObject.optString("role_name"));
                params.put("server_id", jsonObject.optString("server_id"));
                params.put("server_name", jsonObject.optString("server_name"));
                params.put("level", jsonObject.optString("level"));
            } catch (JSONException e) {
                Log.e(TAG, "[LoginXJ] Failed to create cancellation JSON", e);
            }
            // Runs even when a put above threw, so the SDK may receive a partially filled params
            // object.
            SdkFunction.openCancellation(activity,params);
        });
        
    }

    /**
     * Needs no activity; the SDK's boolean is posted back as {"result": true|false}, and nothing
     * is posted if building the JSON fails.
     */
    public void jsToIsSupportAccountSwitch() {
        TaskManager.executeMainThread(() -> {
            JSONObject json = new JSONObject();
            try {
                json.put("result", SdkFunction.isSupportAccountSwitch());
                EventBus.getDefault().post(new EventParam(EventParam.EventType.ToJsIsSupportAccountSwitch, json));
            } catch (JSONException e) {
                Log.e(TAG, "[LoginXJ] Failed to build account switch response", e);
            }
        });
    }
    
    public void jsToAccountSwitch() {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot switch account");
            return;
        }
        // Account switching is done by calling the SDK logout; the activity is only checked here
        // and is not passed on.
        TaskManager.executeMainThread(SdkFunction::logout);
    }

    public void jsToCancelPrivacy(){
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot cancel privacy");
            return;
        }
        // Privacy consent is revoked on the calling thread, then the process is killed 100 ms
        // later from the main thread, ending the app.
        FirstActivityBase.cancelPrivacy(activity);
        TaskManager.executeMainThreadDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 100L);
    }

    public void jsToGetDeviceId() {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "[LoginXJ] Activity is null, cannot resolve device id");
            return;
        }
        String deviceId = ShellStorage.getOrCreateInstallationId(activity);
        Log.i(TAG, "[LoginXJ] Device id resolved: " + deviceId);
    }

    public void jsToDismissFloatView() {
        Log.i(TAG, "[LoginXJ] Current channel SDK does not expose float window dismissal");
    }

    public void jsToSwitchRoles() {
        Log.i(TAG, "[LoginXJ] switchRoles requested, no dedicated native action is required");
    }

    public void jsToShowVipWindow() {
        Log.i(TAG, "[LoginXJ] Current channel SDK does not expose a VIP window entry");
    }

    public void jsToChannelCallback(int type) {
        Log.i(TAG, "[LoginXJ] 开始渠道校验回调, type: " + type);
        // The SDK result object is reused: type is added to it as xjgame_type and the same object
        // is posted to the page.
        TaskManager.executeMainThread(() -> SdkFunction.channelCallback(new OnChannelCallBack() {
            @Override
            public void onResult(String channel, JSONObject result) {
                try {
                    result.put("xjgame_type", type);
                    Log.i(TAG, "[LoginXJ] 渠道校验成功 - result: " + result);

                    EventBus.getDefault().post(new EventParam(EventParam.EventType.ToJsChannelCallback, result));
                } catch (JSONException e) {
                    Log.e(TAG, "[LoginXJ] 添加type字段失败", e);
                    // If adding the field fails, the unchanged result is still posted, so the page
                    // gets a reply without xjgame_type.
                    EventBus.getDefault().post(new EventParam(EventParam.EventType.ToJsChannelCallback, result));
                }
            }
        }));
    }

    public void jsToOpenForum(JSONObject params) {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot open forum");
            return;
        }
        
        TaskManager.executeMainThread(() -> {
            // Missing keys become empty strings through optString, so openForum always receives
            // four non-null strings.
            String appName = params.optString("appName");
            String roleId = params.optString("roleId");
            String roleName = params.optString("roleName");
            String serverName = params.optString("serverName");
            Log.i(TAG, "[LoginXJ] 打开好评有礼页面 - app_name: " + appName + ", role_id: " + roleId);
            
            GameFunction.INSTANCE.openForum(activity, appName, roleId, roleName, serverName);
        });
    }

    public void jsToVerifyUserInfo(JSONObject jsonObject) {
        // A null payload is replaced by an empty object so both the analytics report and the later
        // reply carry a non-null request.
        JSONObject request = jsonObject != null ? jsonObject : new JSONObject();
        try {
            // Runs on the calling thread before the verify call is queued; any exception is only
            // logged and does not stop verification.
            GameFunction.INSTANCE.channelRealInformation(request);
        } catch (Exception e) {
            Log.w(TAG, "[LoginXJ] Failed to report real-name payload to analytics", e);
        }
        TaskManager.executeMainThread(() -> SdkFunction.realNameVerify(new RealNameCallBack() {
            @Override
            public void onResult(int status, String message) {
                JSONObject json = new JSONObject();
                try {
                    // Only status 3 counts as verified: status 3 gives result 1 and verified true,
                    // while e.g. status 2 gives result 0 and verified false; the raw status is
                    // sent too.
                    json.put("result", status == 3 ? 1 : 0);
                    json.put("status", status);
                    json.put("verified", status == 3);
                    json.put("message", message == null ? "" : message);
                    json.put("request", request);

                    Map<String, Object> identity = SdkFunction.getIdentity();
                    // The identity map is included only when the SDK returns one.
                    if (identity != null) {
                        json.put("identity", new JSONObject(identity));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "[LoginXJ] Failed to build identification response", e);
                }
                // Posted even if a put failed, carrying whatever fields were added before the
                // exception.
                EventBus.getDefault().post(new EventParam(EventParam.EventType.ToJsIdentification, json));
            }
        }));
    }
    
    public void loginSucc() {
        JSONObject root = new JSONObject();
        try {
            // Both lookups happen before user is touched, so if either throws (e.g. a null login
            // map or a non-String value) the generic catch logs it, user keeps its previous values
            // and no login event is posted.
            String userId = (String) SdkFunction.getLoginData().get("uid");
            String token = (String) SdkFunction.getLoginData().get("token");
            
            user.setUserId(userId);
            user.setToken(token);
            
            // The page receives {"result": 1, "token": ..., "userId": ...}; ToJsLoginSucc vs
            // ToJsLoginFail is the event type that separates success from loginFail.
            root.put("result", 1);
            root.put("token", token); 
            root.put("userId", userId);
            
            Log.i(TAG, "[LoginXJ] 登录成功 - UID: " + userId);
            
            EventBus.getDefault().post(new EventParam(EventParam.EventType.ToJsLoginSucc, root));
            
        } catch (JSONException e) {
            Log.e(TAG, "[LoginXJ] Failed to create login success JSON", e);
        } catch (Exception e) {
            Log.e(TAG, "[LoginXJ] Unexpected error in loginSucc", e);
        }
    }
    
    /**
     * Posts {"result": 0} and leaves the stored user untouched.
     */
    public void loginFail() {
        JSONObject root = new JSONObject();
        try {
            root.put("result", 0);
            
            Log.i(TAG, "[LoginXJ] 登录失败");
            
            EventBus.getDefault().post(new EventParam(EventParam.EventType.ToJsLoginFail, root));

        } catch (JSONException e) {
            Log.e(TAG, "[LoginXJ] Failed to create login fail JSON", e);
        } catch (Exception e) {
            Log.e(TAG, "[LoginXJ] Unexpected error in loginFail", e);
        }
    }
    
    public void jsToLogout() {
        TaskManager.executeMainThread(SdkFunction::logout);
    }
    
    public void noticeGameLogout() {
        TaskManager.executeMainThread(() -> {
            JSONObject root = new JSONObject();
            try {
                root.put("result", 1);
                // userId is read before user.clear() below, so the logout event carries the uid of
                // the account being logged out; swapping the order would send an empty or null id.
                root.put("userId", user.getUserId());
                
                Log.i(TAG, "[LoginXJ] 用户登出 - UID: " + user.getUserId());
                
                EventBus.getDefault().post(new EventParam(EventParam.EventType.ToJsLogout, root));

                // Cleared only after the event is posted; if building the JSON throws, user is not
                // cleared.
                user.clear();
            } catch (JSONException e) {
                Log.e(TAG, "[LoginXJ] Failed to create logout JSON", e);
            }
        });
    }
    
    public String jsToGetAgreement() {
        return "";
    }
    
    public String jsToGetChannelName() {
        return SdkFunction.getChannelName();
    }
    
    // 联系我们
    public void jsToStartChatWeb(JSONObject params) {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot start chat");
            return;
        }
        
        try {
            JSONObject analysisObj = new JSONObject();
            analysisObj.put("game_name", params.optString("game_name"));
            analysisObj.put("level", params.optString("level"));
            analysisObj.put("vip", params.optString("vip"));
            analysisObj.put("server_name", params.optString("server_name"));

            SdkFunction.startChatWeb(
                activity, 
                analysisObj.toString(), 
                params.optString("uid"), 
                params.optString("role_name")
            );
        } catch (JSONException e) {
            Log.e(TAG, "[LoginXJ] Failed to start chat web", e);
        }
    }
    
    public void jsToShowTip(String message) {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot show tip");
            return;
        }
        
        // Toast is shown from the main thread because it needs a thread with a Looper.
        TaskManager.executeMainThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }
    
    public void jsToSaveData(String saveKey, String saveContent) {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot save data");
            return;
        }
        
        // Writes on the calling thread; the saved content is also written to the log.
        ShellStorage.saveData(activity, saveKey, saveContent);
        Log.i(TAG, "[LoginXJ] Saved data for key '" + saveKey + "': " + saveContent);
    }
    
    public String jsToGetData(String key) {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot get data");
            // Returns "0" rather than null when no activity is set, so callers always get a string
            // in that case.
            return "0";
        }
        
        String data = ShellStorage.getData(activity, key);
        Log.d(TAG, "[LoginXJ] Retrieved data for key '" + key + "': " + data);
        return data;
    }
    
    public void jsToSetAntiAddictTimeLimited(Long timestamp, int timeline) {
        Log.i(TAG, "[LoginXJ] Anti-addiction limit update received, timestamp=" + timestamp + ", timeline=" + timeline);
    }
    
    public void jsToBackGameEntranceBefore() {
        TaskManager.executeMainThread(() -> {
            // The leisure page opens only when the SDK reports that a jump is needed; otherwise
            // nothing happens.
            if (SdkFunction.isNeedJump()) {
                Log.i(TAG, "[LoginXJ] Entering leisure subject page before game");
                SdkFunction.jumpLeisureSubject();
            } else {
                Log.i(TAG, "[LoginXJ] No pre-game entrance action required by channel SDK");
            }
        });
    }
    
    public boolean jsToIsChannelExit() {
            return SdkFunction.isChannelExit();
    }
    
    public void jsToExitGame(int type) {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot exit game");
            return;
        }
        
        TaskManager.executeMainThread(() -> {
            Log.i(TAG, "[LoginXJ] 退出游戏 - 类型: " + type);

            // type 0 quits at once; any other value, e.g. 1, shows the channel's exit dialog and
            // quits only on confirm, while cancel leaves the game running.
            if (type != 0) {
                Log.i(TAG, "[LoginXJ] 退出游戏 - 显示渠道退出对话框");
                SdkFunction.exit(new ExitListener(){

                    @Override
                    public void onConfirm() {
                        Log.i(TAG, "[LoginXJ] 用户确认退出");
                        quitApp();
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "[LoginXJ] 用户取消退出");
                    }
                });
            } else {
                Log.i(TAG, "[LoginXJ] 用户确认退出");
                quitApp();
            }
        });
    }
    
    /**
     * Resolves the weak reference and delegates to the overload below.
     */
    public void showDefaultExitDialog() {

        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot show exit dialog");
            return;
        }
        showDefaultExitDialog(activity);
    }
    
    public void showDefaultExitDialog(MainActivity activity) {
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot show exit dialog");
            return;
        }
        
        Log.i(TAG, "[LoginXJ] 显示系统默认退出对话框");
        
        // Builds and shows the dialog on the calling thread, which must be the main thread because
        // the dialog needs a Looper.
        new AlertDialog.Builder(activity)
            .setTitle("退出游戏")
            .setMessage("你确定退出游戏吗？")
            .setPositiveButton("确定退出", (dialog, which) -> {
                Log.i(TAG, "[LoginXJ] 系统默认-用户确认退出");
                quitApp();
            })
            .setNegativeButton("取消", (dialog, which) -> {
                Log.d(TAG, "[LoginXJ] 系统默认-用户取消退出");
                dialog.dismiss();
            })
            .setCancelable(true)
            .show();
    }
    
    public void jsToChannelRegister(JSONObject jsonObject) {
        TaskManager.executeMainThread(() -> {
            // Every field goes through optString, so missing keys are sent to channelRegister as
            // empty strings.
            String uid = jsonObject.optString("uid");
            String account = jsonObject.optString("account");
            String phone = jsonObject.optString("phone");
            String realName = jsonObject.optString("real_name");
            String idcard = jsonObject.optString("idcard");
            String channel = jsonObject.optString("channel");
            String registerTime = jsonObject.optString("register_time");
            JSONObject params = new JSONObject();
            try {
                params.put("uid", uid);
                params.put("account", account);
                params.put("channel", channel);
                params.put("phone", phone);
                params.put("real_name", realName);
                params.put("idcard", idcard);
                params.put("register_time", registerTime);
                GameFunction.INSTANCE.channelRegister(params);
                // Logged after channelRegister returns without checking any result from it.
                Log.i(TAG, "[LoginXJ] 渠道注册成功 - UID: " + uid);
            } catch (JSONException e) {
                Log.e(TAG, "[LoginXJ] Failed to create channel register JSON", e);
            }
        });
    }
    
    public void jsToSubUserInfo(JSONObject jsonObject) {
        TaskManager.executeMainThread(() -> {
            // Map of the raw string values, with "" for missing keys. type is forwarded unchanged.
            Map<String, String> map = new HashMap<>();
            map.put("server_id", jsonObject.optString("server_id"));
            map.put("server_name", jsonObject.optString("server_name"));
            map.put("role_id", jsonObject.optString("role_id"));
            map.put("role_name", jsonObject.optString("role_name"));
            map.put("level", jsonObject.optString("level"));
            map.put("balanceid", jsonObject.optString("balanceid"));
            map.put("balancename", jsonObject.optString("balancename"));
            map.put("balancenum", jsonObject.optString("balancenum"));
            map.put("vip", jsonObject.optString("vip"));
            map.put("power", jsonObject.optString("power"));
            map.put("gender", jsonObject.optString("gender"));
            map.put("professionid", jsonObject.optString("professionid"));
            map.put("profession", jsonObject.optString("profession"));
            map.put("turn_level", jsonObject.optString("turn_level"));
            map.put("type", jsonObject.optString("type"));
            map.put("partyid", jsonObject.optString("partyid"));
            map.put("partyname", jsonObject.optString("partyname"));
            SdkFunction.uploadRole(map);
            Log.i(TAG, "[LoginXJ] 角色信息上报成功 - 类型: " + jsonObject.optString("type") + ", 角色: " + jsonObject.optString("role_name") + ", 等级: " + jsonObject.optString("level"));
        });
    }
    
    /**
     * Order matters: user is cleared, the activity is finished, then System.exit(0) ends the
     * process. If the activity is already gone, it returns early and the app keeps running.
     */
    public void quitApp() {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot quit app");
            return;
        }

        Log.i(TAG, "[LoginXJ] 应用退出中...");

        user.clear();
        activity.finish();
        System.exit(0);
    }
    
    public void cleanup() {
        // After cleanup, activity-dependent methods log and return until setActivity is called
        // again.
        user.clear();
        
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        
        Log.i(TAG, "[LoginXJ] 资源清理完成");
    }
}
