/*
 * Loads typefaces from a font provider on the calling thread, with a timeout, or in the
 * background, and stores each built typeface in the shared typefaceCache under a key made of
 * request identifier and style. Every path checks the cache first and then goes through fetchFont.
 * Background requests for the same key are merged through pendingCallbacks: only the first caller
 * schedules a fetch, and its reply hands the single result to every waiter.
 */
package ui.fonts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import app.typeface.FontBuilder;
import collection.ArrayMap;
import collection.LruCache;
import util.ResultCallback;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Helper class for loading fonts, synchronously or asynchronously.
 */
class FontLoader {

    static final LruCache<String, Typeface> typefaceCache = new LruCache<>(16);
    /**
     * Default executor: one worker at priority 10 that exits after ten seconds idle, so queued
     * fetches run one at a time.
     */
    private static final ExecutorService fetchExecutor =
            FontThreads.createExecutor("fonts-androidx", 10, 10 * 1000);
    static final Object lock = new Object();
    /**
     * Maps each cache key to the callbacks awaiting its scheduled background fetch and is touched
     * only while holding lock; a key being present means a fetch is already on its way.
     */
    static final ArrayMap<String, ArrayList<ResultCallback<FontResult>>> pendingCallbacks =
            new ArrayMap<>();
    /**
     * Identifier "abc" with style 2 gives "abc-2", so each style of one request is cached
     * separately.
     */
    private static String createCacheKey(FontRequest request, int style) {
        return request.getIdentifier() + "-" + style;
    }
    // Maps the provider status and the font results to one result code, 0 meaning success.
    @SuppressLint("WrongConstant")
    private static int toResultCode(FontProvider.FontFamilyResult fetchResult) {
        if (fetchResult.getResultCode() == 1) {
            return -2;
        } else if (fetchResult.getResultCode() == 0) {
            final FontProvider.FontInfo[] fonts = fetchResult.getFontInfos();
            if (fonts == null || fonts.length == 0) {
                return 1;
            }
            // Returns the first nonzero font code, passing positive codes through and turning
            // negative ones into -3; font codes {0, 5, -4} give 5.
            for (FontProvider.FontInfo font : fonts) {
                if (font.getResultCode() != 0) {
                    return font.getResultCode() < 0 ? -3
                            : font.getResultCode();
                }
            }
            return 0;
        } else {
            return -3;
        }
    }

    static FontResult fetchFont(String key, Context context, FontRequest request,
                                int style) {
        Typeface typeface = typefaceCache.get(key);
        if (typeface != null) {
            return new FontResult(typeface);
        }
        FontProvider.FontFamilyResult result;
        try {
            result = FontProviderClient.fetchFontFamily(context, request,
                    null);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing provider package yields -1; other exceptions from the fetch propagate to
            // the caller.
            return new FontResult(-1);
        }
        int resultCode = toResultCode(result);
        if (resultCode != 0) {
            return new FontResult(resultCode);
        }
        typeface = FontBuilder.createTypeface(context, null, result.getFontInfos(),
                style);
        // The builder can return null even when every code was 0; that is reported as -3 and
        // nothing is cached.
        if (typeface == null) {
            return new FontResult(-3);
        }
        typefaceCache.put(key, typeface);
        return new FontResult(typeface);
    }

    /**
     * Returns a typeface only on a cache hit, after calling the handler at once; otherwise returns
     * null and the handler gets the result later. A null executor selects fetchExecutor.
     */
    static Typeface getFontAsync(final Context context, final FontRequest request,
                                 final int style, Executor executor,
                                 final FontResultHandler handler) {
        final String id = createCacheKey(request, style);
        Typeface typeface = typefaceCache.get(id);
        if (typeface != null) {
            handler.onResult(new FontResult(typeface));
            return typeface;
        }

        final ResultCallback<FontResult> callback = new ResultCallback<FontResult>() {
            @Override
            public void accept(FontResult result) {
                handler.onResult(result);
            }
        };
        synchronized (lock) {
            ArrayList<ResultCallback<FontResult>> pendingReplies = pendingCallbacks.get(id);
            // A fetch for this key is already scheduled, so join its waiters instead of starting
            // another.
            if (pendingReplies != null) {
                pendingReplies.add(callback);
                return null;
            }
            pendingReplies = new ArrayList<>();
            pendingReplies.add(callback);
            pendingCallbacks.put(id, pendingReplies);
        }
        Callable<FontResult> fetcher = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                return fetchFont(id, context, request, style);
            }
        };

        ResultCallback<FontResult> reply = new ResultCallback<FontResult>() {
            @Override
            public void accept(FontResult result) {
                final ArrayList<ResultCallback<FontResult>> callbacks;
                // The list is removed under the lock so a later request starts a new fetch, and
                // the callbacks then run without the lock held.
                synchronized (lock) {
                    callbacks =
                            pendingCallbacks.get(id);
                    if (callbacks == null) {
                        return; // already replied.
                    }
                    pendingCallbacks.remove(id);
                }
                for (int i = 0; i < callbacks.size(); i++) {
                    callbacks.get(i).accept(result);
                }
            }
        };
        FontThreads.execute(executor == null ? fetchExecutor : executor,
                fetcher, reply);
        return null;
    }

    /**
     * A timeout of -1 fetches on the calling thread with no limit; any other value runs the fetch
     * on fetchExecutor and waits that long. Concurrent calls are not merged here.
     */
    static Typeface getFontSync(final Context context, final FontRequest request,
                                final FontResultHandler handler, final int style, final int timeoutMillis) {
        final String id = createCacheKey(request, style);
        Typeface typeface = typefaceCache.get(id);

        if (typeface != null) {
            handler.onResult(new FontResult(typeface));
            return typeface;
        }
        if (timeoutMillis == -1) {
            FontResult result = fetchFont(id, context, request, style);
            handler.onResult(result);
            return result.typeface;
        }
        Callable<FontResult> fetcher = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                return fetchFont(id, context, request, style);
            }
        };
        try {
            FontResult result = FontThreads.executeWithTimeout(
                    fetchExecutor, fetcher, timeoutMillis);
            handler.onResult(result);
            return result.typeface;
        } catch (InterruptedException e) {
            handler.onResult(new FontResult(-3));
            return null;
        }
    }

    static final class FontResult {
        final Typeface typeface;
        final int resultCode;

        FontResult(int result) {
            typeface = null;
            resultCode = result;
        }
        @SuppressLint("WrongConstant")
        FontResult(Typeface typeface) {
            this.typeface = typeface;
            resultCode = 0;
        }

        @SuppressLint("WrongConstant")
        boolean isSuccess() {
            return resultCode == 0;
        }
    }
}
