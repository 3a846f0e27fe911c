/*
 * Turns font data into Typeface objects by copying it into a temporary file, loading the typeface
 * from that file and deleting the file afterwards. It also picks, from a provider's font list, the
 * entry whose weight and italic flag best match a requested style. That choice uses a shared
 * scoring routine that works through a small scorer interface.
 */
package app.typeface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import fontprovider.FontProviderContract;
import fontres.FontResources;

class FontProvider {

    @SuppressLint("BanConcurrentHashMap")
    private ConcurrentHashMap<Long, FontResources.FamilyEntry> cache =
            new ConcurrentHashMap<Long, FontResources.FamilyEntry>();

    /**
     * Lets selectBest score any font record type by reading only its weight and italic flag.
     */
    private interface FontScorer<T> {
        int getWeight(T obj);
        boolean isItalic(T obj);
    }

    public Typeface createFromInfo(Context context, FontResources.FamilyEntry query, Resources resources, int weight) {
        throw null;
    }

    public Typeface createFromFonts(Context context, CancellationSignal cancellationSignal,
                                                      FontProviderContract.FontInfo[] fonts, int weight) {
        throw null;
    }

    // Bit 0 of the style selects bold (700) over regular (400), bit 1 selects italic.
    private static <T> T selectBest(T[] fonts, int weight, FontScorer<T> scorer) {
        int targetWeight = (weight & 1) == 0 ? 400 : 700;
        boolean wantItalic = (weight & 2) != 0;
        T best = null;
        int bestScore = Integer.MAX_VALUE;
        for (T font : fonts) {
            // Weight distance counts double and an italic mismatch adds one, so weight dominates.
            // For style 3 (target 700, italic), a 700 upright font scores 1 and beats a 600 italic
            // one, which scores 200. An italic mismatch at distance d still beats a match at
            // distance d+1.
            int score = Math.abs(scorer.getWeight(font) - targetWeight) * 2
                    + (scorer.isItalic(font) == wantItalic ? 0 : 1);
            // The strict comparison keeps the earliest of equally scored fonts, and an empty array
            // returns null.
            if (best == null || bestScore > score) {
                best = font;
                bestScore = score;
            }
        }
        return best;
    }

    protected FontProviderContract.FontInfo selectBestFont(FontProviderContract.FontInfo[] fonts, int style) {
        FontProviderContract.FontInfo font = selectBest(fonts, style, new FontScorer<FontProviderContract.FontInfo>() {
            @Override
            public int getWeight(FontProviderContract.FontInfo c) {
                return c.getWeight();
            }
            @Override
            public boolean isItalic(FontProviderContract.FontInfo c) {
                return c.isItalic();
            }
        });
        return font;
    }

    protected Typeface createFromStream(Context context, InputStream in) {
        File file = TypefaceFileUtils.getTempFile(context);
        if (file == null) {
            return null;
        }
        // Every failure gives null rather than an exception, and the finally block deletes the
        // temp file on every path once the file exists.
        try {
            if (!TypefaceFileUtils.copyStreamToFile(file, in)) {
                return null;
            }
            return Typeface.createFromFile(file.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            file.delete();
        }
    }

    public Typeface createFromResource(
            Context context,
            Resources res,
            int id,
            String path,
            int cookie
    ) {
        File file = TypefaceFileUtils.getTempFile(context);
        if (file == null)
            return null;
        // Follows the same copy, load and delete sequence as createFromStream, reading the bytes
        // from resource id instead of a stream.
        try {
            if (!TypefaceFileUtils.copyResourceToFile(file, res, id)) {
                return null;
            }
            return Typeface.createFromFile(file.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            file.delete();
        }
    }

}
