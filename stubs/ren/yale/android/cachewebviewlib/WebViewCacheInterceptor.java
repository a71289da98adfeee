/*
 * Replacement for the web cache library's interceptor (the library is not served by any registry).
 * GET requests for a listed, non-media extension are answered from the assets folder when the file
 * is there, else through OkHttp with its disk cache: with force on, a cached copy is served
 * without asking the server; a miss is fetched and stored. Anything else gives null, and the
 * WebView loads it itself.
 */
package ren.yale.android.cachewebviewlib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public final class WebViewCacheInterceptor {
    private static final String TAG = "WebViewCache";

    private final Context context;
    private final String assetsDir;
    private final CacheExtensionConfig extensionConfig;
    private final OkHttpClient client;
    boolean force;

    private WebViewCacheInterceptor(Builder builder) {
        context = builder.context;
        assetsDir = builder.assetsDir;
        extensionConfig = builder.extensionConfig;
        OkHttpClient.Builder http = new OkHttpClient.Builder();
        if (builder.cachePath != null) {
            http.cache(new Cache(builder.cachePath, builder.cacheSize));
        }
        client = http.build();
    }

    WebResourceResponse interceptRequest(String url, Map<String, String> headers) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null || extensionConfig == null) {
            return null;
        }
        String path = String.join("/", httpUrl.pathSegments());
        int dot = path.lastIndexOf('.');
        String extension = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (!extensionConfig.canCache(extension)) {
            return null;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        WebResourceResponse asset = fromAssets(path, mimeType);
        return asset != null ? asset : fromCacheOrNetwork(httpUrl, headers, mimeType);
    }

    private WebResourceResponse fromAssets(String path, String mimeType) {
        if (TextUtils.isEmpty(assetsDir)) {
            return null;
        }
        try {
            InputStream in = context.getAssets().open(assetsDir + "/" + path);
            return new WebResourceResponse(mimeType, null, in);
        } catch (IOException notInAssets) {
            return null;
        }
    }

    private WebResourceResponse fromCacheOrNetwork(HttpUrl url, Map<String, String> headers, String mimeType) {
        Request.Builder request = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        Request plain = request.build();
        try {
            Response response = null;
            if (force) {
                // Unsatisfiable (504) when nothing is cached: then the server is asked.
                response = client.newCall(plain.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    response = null;
                }
            }
            if (response == null) {
                response = client.newCall(plain).execute();
            }
            if (!response.isSuccessful()) {
                response.close();
                return null;
            }
            MediaType contentType = response.body().contentType();
            Charset charset = contentType != null ? contentType.charset() : null;
            Map<String, String> responseHeaders = new HashMap<>();
            for (String name : response.headers().names()) {
                responseHeaders.put(name, response.header(name));
            }
            return new WebResourceResponse(
                    contentType != null ? contentType.type() + "/" + contentType.subtype() : mimeType,
                    charset != null ? charset.name() : null,
                    response.code(),
                    TextUtils.isEmpty(response.message()) ? "OK" : response.message(),
                    responseHeaders,
                    response.body().byteStream());
        } catch (IOException e) {
            Log.w(TAG, "Failed to load " + url, e);
            return null;
        }
    }

    public static class Builder {
        private final Context context;
        private File cachePath;
        private long cacheSize;
        private String assetsDir;
        private CacheExtensionConfig extensionConfig;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCachePath(File cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public Builder setCacheSize(long cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public Builder setAssetsDir(String assetsDir) {
            this.assetsDir = assetsDir;
            return this;
        }

        public Builder setCacheExtensionConfig(CacheExtensionConfig extensionConfig) {
            this.extensionConfig = extensionConfig;
            return this;
        }

        WebViewCacheInterceptor build() {
            return new WebViewCacheInterceptor(this);
        }
    }
}
