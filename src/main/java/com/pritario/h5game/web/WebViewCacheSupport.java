/*
 * Sets up the process-wide WebView cache interceptor once per process. It places the cache in the
 * shell storage's WebView cache directory and sizes it from the build config. It serves bundled
 * files from the "static" assets folder and registers which file extensions are cached. The shared
 * interceptor instance is then initialised with these settings and forced caching is enabled.
 */
package com.pritario.h5game.web;

import android.content.Context;
import android.text.TextUtils;

import com.pritario.h5game.storage.ShellStorage;
import com.vellerel.h33.shengheyinghe.BuildConfig;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public final class WebViewCacheSupport {

    /**
     * Set only after init succeeds, so a caller that sees true on the fast path gets a fully
     * configured instance; if init throws, the flag stays false and the next call retries.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    private WebViewCacheSupport() {}

    public static void ensureInitialized(Context context) {
        // Lock-free fast path for repeat calls; the second check inside the lock stops two threads
        // that both passed this one from initialising twice.
        if (INITIALIZED.get()) {
            return;
        }
        synchronized (WebViewCacheSupport.class) {
            if (INITIALIZED.get()) {
                return;
            }
            // The builder gets the application context, never the caller's possibly short-lived
            // one.
            Context app = context.getApplicationContext();
            File cacheDir = ShellStorage.getWebViewCacheDirectory(app);
            WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(app);
            builder.setCachePath(cacheDir)
                    .setCacheSize(BuildConfig.WEBVIEW_CACHE_SIZE_MB * 1024L * 1024L);
            builder.setAssetsDir("static");
            CacheExtensionConfig extension = new CacheExtensionConfig() {
                @Override
                public boolean isMedia(String mime) {
                    if (!TextUtils.isEmpty(mime)) {
                        // Normalised so " MP3 " also matches; "mp3" returns false, and any other
                        // value, including null or empty, falls through to the base class.
                        String lower = mime.toLowerCase(Locale.ROOT).trim();
                        if ("mp3".equals(lower)) {
                            return false;
                        }
                    }
                    return super.isMedia(mime);
                }
            };
            extension.addExtension("json").addExtension("fnt").addExtension("cfg").addExtension("data").addExtension("mp3").addExtension("png").addExtension("jpg");
            builder.setCacheExtensionConfig(extension);
            WebViewCacheInterceptorInst.getInstance().init(builder);
            WebViewCacheInterceptorInst.getInstance().enableForce(true);
            INITIALIZED.set(true);
        }
    }
}
