package com.volcengine.VolcApiEngine.runtime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class AssetHelper {
    private static final VolcLogger logger = VolcLogger.getInstance();

    public interface BitmapCallback {
        void onResult(Exception e, Bitmap bitmap);
    }

    /**
     * A task loading the image that the argument names: a file path, a uri string, or a map
     * (a JSON object by the time it gets here) holding "uri". Null for anything else.
     */
    public static BitmapTask tryResolveReactImageResource(Object source) {
        Object uri = source;
        if (source instanceof Map) {
            uri = ((Map<?, ?>) source).get("uri");
        } else if (source instanceof JSONObject) {
            uri = ((JSONObject) source).opt("uri");
        }
        if (!(uri instanceof String) || ((String) uri).isEmpty()) {
            return null;
        }
        return new BitmapTask((String) uri);
    }

    /**
     * Loads off the main thread; the callback gets the result whether it is set before or after
     * the load ends.
     */
    public static class BitmapTask {
        private final String uri;
        private BitmapCallback callback;
        private boolean done;
        private Exception error;
        private Bitmap bitmap;

        BitmapTask(String uri) {
            this.uri = uri;
        }

        public void setCallback(BitmapCallback callback) {
            synchronized (this) {
                this.callback = callback;
                if (!done) {
                    return;
                }
            }
            callback.onResult(error, bitmap);
        }

        public void start() {
            new Thread(() -> {
                Bitmap loaded = null;
                Exception failure = null;
                try (InputStream in = uri.contains("://") ? new URL(uri).openStream() : new FileInputStream(uri)) {
                    loaded = BitmapFactory.decodeStream(in);
                    if (loaded == null) {
                        failure = new IOException("can't decode image " + uri);
                    }
                } catch (Exception e) {
                    failure = e;
                }
                logger.debug("[AssetHelper] Loaded %s: %s", uri, failure == null ? loaded : failure.getMessage());
                BitmapCallback target;
                synchronized (this) {
                    done = true;
                    error = failure;
                    bitmap = loaded;
                    target = callback;
                }
                if (target != null) {
                    target.onResult(failure, loaded);
                }
            }).start();
        }
    }
}
