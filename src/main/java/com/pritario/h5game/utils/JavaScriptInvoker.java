/*
 * Runs script strings in a WebView; callFunction builds a guarded call to a named global function
 * that takes one string argument.
 */
package com.pritario.h5game.utils;

import android.webkit.WebView;

import org.json.JSONObject;

public final class JavaScriptInvoker {
    private JavaScriptInvoker() {
    }

    public static void callFunction(WebView webView, String functionName, String payload) {
        if (webView == null || functionName == null || functionName.trim().isEmpty()) {
            return;
        }

        // JSON quoting makes both the name and the payload escaped string literals. For example,
        // name onPay with payload {"id":1} gives window["onPay"] && window["onPay"]("{\"id\":1}"),
        // and the && guard makes an undefined function a no-op. A null payload is sent as an empty
        // string.
        String quotedFunctionName = JSONObject.quote(functionName);
        String script = "window[" + quotedFunctionName + "] && window[" + quotedFunctionName + "](" + JSONObject.quote(payload == null ? "" : payload) + ");";
        evaluate(webView, script);
    }

    public static void evaluate(WebView webView, String script) {
        if (webView == null || script == null || script.trim().isEmpty()) {
            return;
        }

        webView.evaluateJavascript(script, null);
    }
}
