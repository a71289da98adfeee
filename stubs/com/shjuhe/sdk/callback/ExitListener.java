/*
 * Stand-in for the channel SDK's exit dialog listener.
 */
package com.shjuhe.sdk.callback;

public interface ExitListener {
    void onConfirm();

    void onCancel();
}
