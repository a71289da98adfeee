/*
 * Keeps small shell values in one private SharedPreferences file, reached through the application
 * context, and also supplies a per-installation identifier and a WebView cache folder under the
 * app's files directory. Writes use apply, so they reach disk asynchronously but later reads see
 * them at once.
 */
package com.pritario.h5game.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.UUID;

public final class ShellStorage {
    private static final String TAG = "ShellStorage";
    private static final String PREFERENCES_NAME = "h33_shell";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static final String WEBVIEW_CACHE_DIR = "webview_cache";

    private ShellStorage() {
    }

    public static void saveData(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getData(Context context, String key) {
        // A missing key reads as the string "0", not null, so callers cannot tell an absent key
        // from a stored "0".
        return getPreferences(context).getString(key, "0");
    }

    public static String getOrCreateInstallationId(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String installationId = preferences.getString(KEY_INSTALLATION_ID, null);
        if (!TextUtils.isEmpty(installationId)) {
            return installationId;
        }

        // A new id is generated only when no non-empty id is stored, and it is then persisted so
        // every later call returns the same value.
        String newInstallationId = UUID.randomUUID().toString();
        preferences.edit().putString(KEY_INSTALLATION_ID, newInstallationId).apply();
        return newInstallationId;
    }

    public static File getWebViewCacheDirectory(Context context) {
        File directory = new File(context.getFilesDir(), WEBVIEW_CACHE_DIR);
        // A failed mkdirs is only logged; the File is still returned and may not exist on disk.
        if (!directory.exists() && !directory.mkdirs()) {
            Log.w(TAG, "Failed to create WebView cache directory: " + directory.getAbsolutePath());
        }
        return directory;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
