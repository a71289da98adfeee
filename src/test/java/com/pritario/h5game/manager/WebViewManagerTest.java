/*
 * Calls the callbacks of the WebViewClient that MainActivity installed, one by one, with
 * hand-built requests and errors. It covers how URLs are routed, when the offline page replaces a
 * failed load, how SSL errors and renderer loss are handled, and which resources are fetched and
 * served through a disk cache. A local MockWebServer stands in for the network, and the cache is
 * checked by asking again after that server is shut down.
 */
package com.pritario.h5game.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.pritario.h5game.GameTestBase;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class WebViewManagerTest extends GameTestBase {

    @Test
    public void navigationKeepsWebLinksAndHandsOthersOn() {
        WebViewClient client = page.getWebViewClient();
        // An https main-frame GET stays in the WebView (false). An empty URL is consumed (true)
        // but starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://game.example/next", true, "GET")));
        assertTrue(client.shouldOverrideUrlLoading(webView, ""));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A custom scheme is consumed and handed to the system as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://dl/business"));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("weixin://dl/business", external.getDataString());

        // For an intent: URL with a browser_fallback_url, the fallback is URL-decoded and loaded
        // in the WebView, and nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2Fscan;end"));
        assertEquals("https://fallback.example/scan", page.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=javascript%3Aalert(1);end"));
        assertEquals("https://fallback.example/scan", page.getLastLoadedUrl());
        assertEquals("zxing://scan/", shadowOf(activity).getNextStartedActivity().getDataString());

        // Even with a package= part, the intent is launched as browsable with no explicit
        // component.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=app.scanner;end"));
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("zxing://scan/", app.getDataString());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(app.getComponent());
    }

    @Test
    public void offlinePageOnlyAfterMainFrameNetworkError() {
        WebViewClient client = page.getWebViewClient();
        String url = "https://game-login.example/login/login";
        // First load: an error on a sub-resource, and an ERROR_BAD_URL on the main frame, both
        // leave the page as it is when the load finishes.
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, request(url + "/a.png", false, "GET"), error(WebViewClient.ERROR_HOST_LOOKUP));
        client.onReceivedError(webView, request(url, true, "GET"), error(WebViewClient.ERROR_BAD_URL));
        client.onPageFinished(webView, url);
        assertNull(page.getLastLoadDataWithBaseURL());

        // Second load: a host-lookup error on the main frame makes onPageFinished load the offline
        // page through loadDataWithBaseURL.
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, request(url, true, "GET"), error(WebViewClient.ERROR_HOST_LOOKUP));
        client.onPageFinished(webView, url);
        String html = page.getLastLoadDataWithBaseURL().data;
        // The offline HTML has its background placeholder replaced by an inline JPEG data URL.
        assertTrue(html.contains("url(\"data:image/jpeg;base64,/9j/"));
        assertFalse(html.contains("__BG_IMAGE__"));
    }

    @Test
    public void sslErrorCancelsAndRendererLossEndsActivity() {
        // A one-element array lets the anonymous handler record the cancel call.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        WebViewClient client = page.getWebViewClient();
        // An SSL error with a null certificate is enough for the client to call cancel on the
        // handler, refusing the load.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://bad.example/"));
        assertTrue(cancelled[0]);

        // Returning true reports renderer loss as handled; the WebView is destroyed and the
        // activity is finishing.
        assertTrue(client.onRenderProcessGone(webView, null));
        assertTrue(page.wasDestroyCalled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listedResourcesAreServedThroughTheDiskCache() throws IOException {
        MockWebServer server = new MockWebServer();
        // The dispatcher echoes the request path as the body; only responses under /h33/own carry
        // their own CORS header.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = new MockResponse().setBody("body of " + request.getPath());
                return request.getPath().startsWith("/h33/own")
                        ? response.addHeader("Access-Control-Allow-Origin", "https://a.example") : response;
            }
        });
        // Port 0 lets the server pick a free port, which is then built into every URL.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String base = "http://127.0.0.1:" + server.getPort();
        WebViewClient client = page.getWebViewClient();
        try {
            // A png under /h33/img is served with "*" as its CORS origin when the server sent
            // none. A json under /h33/own keeps the server's origin. The mp3 under /res gets no
            // CORS header.
            WebResourceResponse image = client.shouldInterceptRequest(webView, request(base + "/h33/img/a.png", true, "GET"));
            assertEquals("body of /h33/img/a.png", read(image));
            assertEquals("*", image.getResponseHeaders().get("Access-Control-Allow-Origin"));
            WebResourceResponse own = client.shouldInterceptRequest(webView, base + "/h33/own/b.json");
            assertEquals("body of /h33/own/b.json", read(own));
            assertEquals("https://a.example", own.getResponseHeaders().get("Access-Control-Allow-Origin"));
            WebResourceResponse music = client.shouldInterceptRequest(webView, base + "/res/bgm.mp3");
            assertEquals("body of /res/bgm.mp3", read(music));
            assertNull(music.getResponseHeaders().get("Access-Control-Allow-Origin"));

            // A script under /h33 and a POST for a png both return null, leaving those loads to
            // the WebView.
            assertNull(client.shouldInterceptRequest(webView, base + "/h33/main.js"));
            assertNull(client.shouldInterceptRequest(webView, request(base + "/h33/img/post.png", true, "POST")));
        } finally {
            server.shutdown();
        }
        // With the server shut down, the png still comes back with its body and "*" header, so it
        // must come from the disk cache.
        WebResourceResponse cached = client.shouldInterceptRequest(webView, base + "/h33/img/a.png");
        assertEquals("body of /h33/img/a.png", read(cached));
        assertEquals("*", cached.getResponseHeaders().get("Access-Control-Allow-Origin"));
    }

    /**
     * Reads the whole response stream as UTF-8 and closes it.
     */
    private static String read(WebResourceResponse response) throws IOException {
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds a request that is never a redirect or a gesture; the URL, main-frame flag and method
     * are up to the caller.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, String method) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                // Every stubbed request carries the same Referer header that the first page load
                // uses.
                return Collections.singletonMap("Referer", "https://cdn.game.example/");
            }
        };
    }

    /**
     * Wraps only an error code; the description just repeats the code.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "error " + code;
            }
        };
    }
}
