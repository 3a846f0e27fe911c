package ui.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;

import util.UriHelper;

/**
 * Helper for accessing features in a FontProvider.
 *
 * <p>This is helper class to query FontProvider and build a typeface and fetches font file from
 * the given content URI associated <code>FontProvider</code></p>
 *
 */

public class FontProvider {

    /**
     * Create a Typeface from a given FontRequest, either blocking or asynchronously.
     */
    public static Typeface requestFont(Context context, FontRequest request,
                                       int style, boolean isBlockingFetch,
                                       int typefaceId, Handler resultHandler, FontCallback cb) {
        // Wraps cb and resultHandler so the loader reports every outcome through one handler.
        FontResultHandler fontResultHandler = new FontResultHandler(cb, resultHandler);
        if (isBlockingFetch) {
            // typefaceId is passed as the timeout in milliseconds. -1 fetches on this thread with
            // no timeout.
            return FontLoader.getFontSync(context,
                    request, fontResultHandler, style, typefaceId);
        } else {
            // Returns the cached typeface or null. The result reaches cb through the handler
            // either way.
            return FontLoader.getFontAsync(context, request,
                    style, null, fontResultHandler);
        }
    }

    /**
     * The FontInfo class represents a single font entry from the font provider.
     *
     * @see FontProvider
     */
    public static class FontInfo {
        private final Uri mUri;
        private final int mTtcIndex;
        private final int mWeight;
        private final boolean mItalic;
        /**
         * 0 means this font loaded. FontLoader treats any other value as failure of the whole
         * family.
         */
        private final int mResultCode;

        /**
         * @param uri      URI associated with this font
         * @param ttcIndex The index to be used to access a font from inside a font collection (ttc) file.
         * @param weight   Font weight
         * @param isItalic Whether or not the font is italic
         */
        @Deprecated
        public FontInfo(Uri uri, int ttcIndex,
                        int weight, boolean isItalic,
                        int resultCode) {
            // The URI is stored as returned by normalizeUri, not as passed in.
            mUri = UriHelper.normalizeUri(uri);
            mTtcIndex = ttcIndex;
            mWeight = weight;
            mItalic = isItalic;
            mResultCode = resultCode;
        }
        static FontInfo create(Uri uri, int ttcIndex,
                               int weight, boolean isItalic,
                               int resultCode) {
            return new FontInfo(uri, ttcIndex, weight, isItalic, resultCode);
        }

        public int getResultCode() {
            return mResultCode;
        }

        /**
         * Returns the index to be used to access a font from inside a font collection (ttc) file.
         */
        public int getTtcIndex() {
            return mTtcIndex;
        }

        public Uri getUri() {
            return mUri;
        }

        /**
         * Returns the weight value for this item.
         */
        public int getWeight() {
            return mWeight;
        }

        /**
         * Returns whether this item is italic or not.
         */
        public boolean isItalic() {
            return mItalic;
        }
    }

    /**
     * The FontFamilyResult class represents the result object of the font provider: a status
     * code and the font entries.
     *
     * @see FontProvider
     */
    public static class FontFamilyResult {
        /**
         * 0 is success. FontLoader maps 1 to -2 and any other nonzero value to -3.
         */
        private final int resultCode;

        /**
         * May be null. FontLoader treats null like an empty array.
         */
        private final FontInfo[] fontInfos;

        /**
         * @param statusCode The result status code
         * @param fonts      The array of the font information
         */
        @Deprecated
        public FontFamilyResult(int statusCode, FontInfo[] fonts) {
            resultCode = statusCode;
            fontInfos = fonts;
        }
        static FontFamilyResult create(int statusCode, FontInfo[] fonts) {
            return new FontFamilyResult(statusCode, fonts);
        }

        public FontInfo[] getFontInfos() {
            return fontInfos;
        }

        public int getResultCode() {
            return resultCode;
        }
    }

    /**
     * A class to notify the application that asynchronous font request has been completed.
     *
     * @see FontProvider#requestFont
     */
    public static class FontCallback {
        /**
         * Called when the asynchronous fetch has been completed.
         *
         * @param typeface the result typeface
         */
        public void onTypefaceRetrieved(Typeface typeface) {
            // throw null raises a NullPointerException, so a subclass must override this before it
            // is called.
            throw null;
        }

        /**
         * Called when the asynchronous fetch has failed.
         *
         * @param reason The failure code
         */
        public void onError(int reason) {
            // Same as onTypefaceRetrieved: it must be overridden.
            throw null;
        }
    }

}
