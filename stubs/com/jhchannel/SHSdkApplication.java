/*
 * Stand-in for the channel SDK's Application base class (the channel SDK is a sign-in and billing
 * service that no registry serves). It adds nothing to Application.
 */
package com.jhchannel;

import android.app.Application;

public class SHSdkApplication extends Application {
}
