package com.pritario.h5game;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's WebView has no WebView APK behind it, so it offers none of androidx.webkit's
 * features; without this, API 33+ reports them as present and the calls then throw.
 */
@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {

    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return false;
    }
}
