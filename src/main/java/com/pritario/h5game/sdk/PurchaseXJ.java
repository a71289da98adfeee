/*
 * Turns a payment request from the JavaScript page into the flat string map SdkFunction.pay
 * expects and submits it on the main thread. One shared instance keeps a weak reference to
 * MainActivity that setActivity must supply first; cleanup drops it.
 */
package com.pritario.h5game.sdk;

import android.util.Log;

import com.pritario.h5game.activity.MainActivity;
import com.pritario.h5game.config.AppConfig;
import com.pritario.h5game.manager.TaskManager;
import com.shjuhe.sdk.SdkFunction;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支付功能管理类
 * 处理游戏内支付逻辑
 */
public final class PurchaseXJ {
    private static final String TAG = AppConfig.TAG;
    private static final PurchaseXJ INSTANCE = new PurchaseXJ();
    
    /**
     * Weak so the singleton does not keep a finished activity alive; null until setActivity and
     * after cleanup.
     */
    private WeakReference<MainActivity> activityRef;
    
    private PurchaseXJ() {}
    
    public static PurchaseXJ getInstance() {
        return INSTANCE;
    }
    
    public void setActivity(MainActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }
    
    private MainActivity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }
    
    public void jsToShowRecharge(JSONObject jsonObject) {
        // The activity is only checked and is not passed to pay.
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[PurchaseXJ] Activity is null, cannot start payment");
            return;
        }
        // Built on the calling thread from twelve fields; optString turns missing keys into empty
        // strings and non-string values into their text form.
        Map<String, String> map = new HashMap<>();
        map.put("role_id", jsonObject.optString("role_id"));
        map.put("role_name", jsonObject.optString("role_name"));
        map.put("server_id", jsonObject.optString("server_id"));
        map.put("server_name", jsonObject.optString("server_name"));
        map.put("level", jsonObject.optString("level"));
        map.put("order", jsonObject.optString("order"));
        map.put("amount", jsonObject.optString("amount"));
        map.put("product_id", jsonObject.optString("product_id"));
        map.put("product_name", jsonObject.optString("product_name"));
        map.put("extend", jsonObject.optString("extend"));
        map.put("notify_url", jsonObject.optString("notify_url"));
        map.put("game_sign", jsonObject.optString("game_sign"));
        TaskManager.executeMainThread(() -> SdkFunction.pay(map));
    }

    /**
     * Afterwards jsToShowRecharge logs and returns until setActivity is called again.
     */
    public void cleanup() {
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
    }
}
