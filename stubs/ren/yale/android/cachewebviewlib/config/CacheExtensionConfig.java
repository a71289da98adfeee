/*
 * Replacement for the web cache library's extension settings (the library is not served by any
 * registry): the file extensions whose requests are cached, and which of them are media, which
 * the cache leaves to the WebView.
 */
package ren.yale.android.cachewebviewlib.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CacheExtensionConfig {
    private static final Set<String> MEDIA = new HashSet<>(
            Arrays.asList("mp3", "mp4", "m4a", "ogg", "wav", "webm", "avi", "flv", "3gp"));

    private final Set<String> extensions = new HashSet<>();

    public CacheExtensionConfig addExtension(String extension) {
        extensions.add(extension.toLowerCase(Locale.ROOT));
        return this;
    }

    public boolean canCache(String extension) {
        return extensions.contains(extension) && !isMedia(extension);
    }

    public boolean isMedia(String mime) {
        return mime != null && MEDIA.contains(mime.toLowerCase(Locale.ROOT).trim());
    }
}
