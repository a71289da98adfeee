/*
 * Stand-in for the channel SDK's splash activity. It shows no splash of its own: once created, it
 * hands over to its subclass's onJHSplashFinish on the main thread.
 */
package com.jhchannel;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class JHSplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler(Looper.getMainLooper()).post(this::onJHSplashFinish);
    }

    public abstract void onJHSplashFinish();
}
