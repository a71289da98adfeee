/*
 * Stand-in for the channel SDK's privacy agreement activity: cancelPrivacy only logs its argument.
 */
package com.shjuhe.xieyi;

import android.app.Activity;
import android.util.Log;

public class FirstActivityBase extends Activity {

    public static void cancelPrivacy(Activity activity) {
        Log.i("ChannelSdk", "cancelPrivacy[" + activity + "]");
    }
}
