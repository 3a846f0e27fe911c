/*
 * Application singleton that owns the app's shared state: one RosterEngine sized to the device, a
 * lazily built DataSource chosen by a stored preference, the last resumed ZalbeRiaActivity, and
 * the banner and house ad views reused across screens. onCreate must run first, because it sets
 * the static instance and computes maxThreads from core count and memory class before building the
 * engine; createDataSource later passes maxThreads to the Dropbox source. Saving runs on a
 * background AsyncTask guarded by the saving flag. Out-of-memory failures go to
 * handleOutOfMemoryError, which frees memory and shows a dialog on the current activity.
 */
package net.zalberia.mobile.rostereditor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.datafile.ConsolePrinter;
import app.datasource.DataSource;
import app.datasource.DataSource.DataSourceType;
import app.datasource.DataSourceListener;
import app.catalogue.RosterEngine;
import app.roster.ElapsedTimer;
import app.roster.ErrorEntry;
import app.roster.PerformanceStats;
import app.roster.RosterException;
import app.roster.RosterTextUtils;
import datasource.impl.DropboxDataSource;
import app.datasource.LocalDataRepository;
import util.AppUtils;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.regex.Pattern;

import app.settings2.Platform;

public class ZalbeRiaApplication extends Application {

    private RosterEngine rosterManager;
    private DataSource dataSource;
    private String openIdToken;
    /**
     * Last resumed ZalbeRiaActivity; it receives file change events, toasts from logError and the
     * low RAM dialog, and stays null until one resumes.
     */
    private ZalbeRiaActivity currentActivity;
    private int memoryClass;
    private int maxThreads;
    /**
     * Set in onCreate; fragments reach the app through getZalbeRiaApplication, which returns null
     * before then.
     */
    private static ZalbeRiaApplication instance;

    /**
     * Every source shares three directories under the app's external files dir: data, settings and
     * rosters. Any type other than LOCAL or DROPBOX throws IllegalArgumentException.
     */
    private DataSource createDataSource(DataSourceType dataSourceType) {
        Log.d("BS_LOG", "++ Getting data source: " + dataSourceType.getName());
        File externalFilesDir = this.getExternalFilesDir(null);
        File dbDir = new File(externalFilesDir, "data");
        File settingsDir = new File(externalFilesDir, "settings");
        File rostersDir = new File(externalFilesDir, "rosters");
        Log.d("BS_LOG", "++ Directories: " + dataSourceType.getName());
        DataSource dataSource;
        if (dataSourceType == DataSourceType.LOCAL) {
            dataSource = new LocalDataRepository(dbDir.getAbsolutePath(), settingsDir.getAbsolutePath(), rostersDir.getAbsolutePath());
        } else if (dataSourceType == DataSourceType.DROPBOX) {
            SharedPreferences sharedPreferences = getSharedPreferences(ZALBERIA_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            dataSource = new DropboxDataSource(sharedPreferences, dbDir.getAbsolutePath(), settingsDir.getAbsolutePath(), rostersDir.getAbsolutePath(), maxThreads);
        } else {
            throw new IllegalArgumentException();
        }
        // File change events go to the last resumed ZalbeRiaActivity and are dropped while
        // none has resumed yet.
        dataSource.addListener(new DataSourceListener() {

            @Override
            public void onFileChanged(String filePath) {
                if (currentActivity == null) {
                    return;
                }
                currentActivity.handleFileChanged(filePath);
            }
        });
        return dataSource;
    }

    public static ZalbeRiaApplication getZalbeRiaApplication() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        memoryClass = activityManager.getMemoryClass();
        int maxThreadsMemory = 1;
        int maxThreadsCpu = 1;
        try {
            // Counts the cpuN entries in sysfs and holds one core back, so 8 entries give 7
            // threads; if the listing fails, both limits stay at 1.
            int coreCount = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    return Pattern.matches("cpu[0-9]+", pathname.getName());
                }
            }).length;
            maxThreadsCpu = coreCount - 1;
            // Integer division already floors: a memory class of 192 gives 6, 48 gives 1 and 24
            // gives 0.
            maxThreadsMemory = (int) Math.floor(memoryClass / 32);
        } catch (Throwable t) {
            Log.e("BS_LOG", t.getMessage(), t);
        }
        // The smaller limit wins, clamped up to 1: 8 cores with class 192 give min(7, 6) = 6,
        // while a single core gives 0, which is raised to 1.
        int totalThreads = (maxThreadsCpu < maxThreadsMemory) ? maxThreadsCpu : maxThreadsMemory;
        //  Set the max threads for use in DataSource.
        if (totalThreads < 1) {
            this.maxThreads = 1;
        } else {
            this.maxThreads = totalThreads;
        }
        System.out.println("\n++++++++++++++++\n"
                         + "+++ Hardware +++\n"
                         + "++ MemoryClass=" + memoryClass + "\n"
                         + "++ MaxThreadsMemory=" + maxThreadsMemory + "\n"
                         + "++ MaxThreadsCpu=" + maxThreadsCpu + "\n"
                         + "++ TotalThreads=" + totalThreads + "\n"
                         + "++ MaxThreads=" + maxThreads + "\n"
                         + "++++++++++++++++\n"
        );
        // lowMemoryMode falls back to isLowMemory, which needs memoryClass, so the engine is built
        // only after memoryClass and maxThreads are set.
        rosterManager = new RosterEngine(maxThreads, lowMemoryMode(), Platform.ANDROID, new ConsolePrinter(), new PerformanceStats());
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            // Only resumed ZalbeRiaActivity instances become current; the reference is not
            // cleared on pause or destroy.
            @Override
            public void onActivityResumed(Activity activity) {
                if (!(activity instanceof ZalbeRiaActivity)) {
                    return;
                }
                currentActivity = (ZalbeRiaActivity) activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

        });
    }

    /**
     * The roster is cleared before switching, and the choice is committed synchronously so
     * getDataSource reads it on next start. A source whose first sync throws (Dropbox refusing the
     * token) is not taken.
     */
    public void changeDataSource(DataSourceType dataSourceType) throws IOException, RosterException {
        clearRoster();
        DataSource changed = createDataSource(dataSourceType);
        changed.checkFiles(null, true, false, true);
        SharedPreferences sharedPreferences = getSharedPreferences(ZALBERIA_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("data-source", dataSourceType.getId()).commit();
        this.dataSource = changed;
    }

    /**
     * Built on first use from the stored "data-source" id, defaulting to LOCAL when none is
     * stored; the same instance is then returned until changeDataSource replaces it.
     */
    public DataSource getDataSource() {
        if (dataSource == null) {
            SharedPreferences sharedPreferences = getSharedPreferences(ZALBERIA_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            String dataSourceString = sharedPreferences.getString("data-source", DataSourceType.LOCAL.getId());
            DataSourceType dataSourceType = DataSourceType.fromId(dataSourceString);
            dataSource = createDataSource(dataSourceType);
        }
        return dataSource;
    }

    public String getOpenIdToken() {
        return openIdToken;
    }

    public void setOpenIdToken(String openIdToken) {
        this.openIdToken = openIdToken;
    }

    public RosterEngine getRosterManager() {
        return rosterManager;
    }

    /**
     * Shows the message as a toast on the current activity and logs the full trace; for a
     * RosterException each entry's cause is logged too, skipping entries without one.
     */
    public void logError(Throwable t) {
        currentActivity.showToast(t.getMessage());
        Log.e("BS_ERROR", t.getMessage(), t);
        if (t instanceof RosterException) {
            RosterException rte = (RosterException) t;
            for (ErrorEntry entry : rte.getEntries()) {
                Throwable cause = entry.getCause();
                if (cause == null) {
                    continue;
                }
                Log.e("BS_ERROR", cause.getMessage(), cause);
            }
        }
    }

    public static final String ZALBERIA_SHARED_PREFERENCES = "zalberia-shared-preferences";

    /**
     * True from onPreExecute to onPostExecute of a save; both run on the main thread, so the flag
     * spans the whole background write.
     */
    private boolean saving = false;

    /**
     * Polls the flag every 250 ms, up to 50 times, so it returns after about 12.5 seconds even if
     * a save is still running; an interruption is logged and polling goes on.
     */
    public void waitForSaveToFinish() {
        int sleepCount = 0;
        while (saving && sleepCount < 50) {
            sleepCount++;
            try {
                Thread.sleep(250l);
            } catch (InterruptedException e) {
                logError(e);
            }
        }
    }

    /**
     * Returns without work while a save is running, when RosterTextUtils.isComplete rejects the
     * engine, or when the roster is already saved.
     */
    public void saveRoster() {
        if (saving) {
            return;
        }
        final RosterEngine rosterManager = getRosterManager();
        if (!RosterTextUtils.isComplete(rosterManager)) {
            return;
        }
        if (rosterManager.getRoster().isSaved()) {
            return;
        }
        new AsyncTask<Void, Void, Throwable>() {

            @Override
            protected Throwable doInBackground(Void... params) {
                ElapsedTimer timer = new ElapsedTimer();
                try {
                    DataSource dataSource = getDataSource();
                    // Only an available data source is written; otherwise nothing is saved.
                    if (!dataSource.isRemote()) {
                        return null;
                    }
                    dataSource.saveRoster(getRosterManager().getRoster());
                } catch (IOException e) {
                    logError(e);
                    return e;
                } catch (OutOfMemoryError oome) {
                    return oome;
                }
                Log.d("BS_TIME", "++ Save roster: " + timer.getElapsedTime());
                return null;
            }

            @Override
            protected void onPostExecute(Throwable t) {
                super.onPostExecute(t);
                saving = false;
                if (t instanceof OutOfMemoryError) {
                    handleOutOfMemoryError((OutOfMemoryError) t, true);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                saving = true;
            }

        }.execute();
    }

    public boolean isDataSourceAvailable() {
        return getDataSource().isRemote();
    }

    public void clearRoster() {
        rosterManager.reset();
    }

    /**
     * Drops the loaded roster and the data source cache, then asks the VM to collect garbage.
     */
    public void clearMemory() {
        Log.i("BS_LOG", "+++ Clear memory");
        clearRoster();
        getDataSource().clearCache();
        System.gc();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_COMPLETE clears the cache, and the roster is kept at every level.
        if (level != TRIM_MEMORY_COMPLETE) {
            return;
        }
        getDataSource().clearCache();
        Log.i("BS_LOG", "+++ Trim memory");
    }

    /**
     * Counts activities using the shared ad view; when the count reaches zero the Google ad is
     * destroyed, so the next getGoogleAdView builds a fresh one.
     */
    private int activityCount = 0;

    public void decrementActivityCount() {
        activityCount--;
        Log.d("BS_ADS", "++ Activity count decremented: " + activityCount);
        if ((googleAdView != null) && (activityCount == 0)) {
            Log.d("BS_ADS", "++ Destroying Google ad");
            googleAdView.destroy();
            googleAdView = null;
        }
    }

    public void incrementActivityCount() {
        activityCount++;
        Log.d("BS_ADS", "++ Activity count incremented: " + activityCount);
    }

    private AdView googleAdView;
    private View houseAdView;
    private long googleAdRetryTime = 0l;

    /**
     * One AdView is shared by all activities. A view can have only one parent, so it is first
     * detached from its FrameLayout before the caller adds it to its own layout. A new view uses
     * LEADERBOARD size when the landscape resource flag is set, and BANNER otherwise.
     */
    public AdView getGoogleAdView(ZalbeRiaActivity zalbeRiaActivity) {
        if (googleAdView != null) {
            Log.d("BS_ADS", "++ Get existing Google ad");
            ViewParent viewParent = googleAdView.getParent();
            if (viewParent != null) {
                FrameLayout frameLayout = (FrameLayout) viewParent;
                frameLayout.removeView(googleAdView);
            }
            return googleAdView;
        }
        Log.d("BS_ADS", "++ Get new Google ad");
        googleAdView = new AdView(zalbeRiaActivity);
        AppUtils.prepareAdView(googleAdView);
        if (getResources().getBoolean(R.bool.landscape)) {
            googleAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            googleAdView.setAdSize(AdSize.LEADERBOARD);
        } else {
            googleAdView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
            googleAdView.setAdSize(AdSize.BANNER);
        }
        ConsentInformation consentInformation = ConsentInformation.getInstance(zalbeRiaActivity);
        Bundle extras = new Bundle();
        // In the EEA, or where the location is unknown, anything short of PERSONALIZED consent
        // sends the AdMob extra npa=1, which requests non-personalized ads.
        if (consentInformation.isRequestLocationInEeaOrUnknown() && (consentInformation.getConsentStatus() != ConsentStatus.PERSONALIZED)) {
            Log.d("BS_ADS", "++ No personalised ads");
            extras.putString("npa", "1");
        } else {
            Log.d("BS_ADS", "++ Personalised ads allowed");
        }
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest request = builder.addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        googleAdView.loadAd(request);
        return googleAdView;
    }

    /**
     * Destroys the ad and, through isGoogleAdReady, blocks a new one for 60 seconds.
     */
    public void setGoogleAdFailed(String message) {
        Log.d("BS_ADS", "++ Google ad failed: " + message);
        if (googleAdView != null) {
            Log.d("BS_ADS", "++ Destroying Google ad");
            googleAdView.destroy();
            googleAdView = null;
        }
        googleAdRetryTime = System.currentTimeMillis() + (60l * 1000l);
    }

    /**
     * A live ad is always ready. The first call without one starts a 60 second wait and returns
     * false, so no Google ad is requested in the first minute; after that, or 60 seconds after a
     * failure, it reports ready again.
     */
    public boolean isGoogleAdReady() {
        if (googleAdView != null) {
            Log.d("BS_ADS", "++ Google ad ready (exists)");
            return true;
        }
        if (googleAdRetryTime == 0l) {
            Log.d("BS_ADS", "++ Google ad not ready (init)");
            googleAdRetryTime = System.currentTimeMillis() + (60l * 1000l);
            return false;
        }
        if (System.currentTimeMillis() >= googleAdRetryTime) {
            Log.d("BS_ADS", "++ Google ad ready (retry)");
            return true;
        }
        Log.d("BS_ADS", "++ Google ad not ready");
        return false;
    }

    /**
     * Inflated once without a parent and reused, and detached from its FrameLayout before each
     * reuse, like the Google ad.
     */
    public View getHouseAdView(ZalbeRiaActivity zalbeRiaActivity) {
        if (houseAdView != null) {
            Log.d("BS_ADS", "++ Get existing house ad");
            ViewParent viewParent = houseAdView.getParent();
            if (viewParent != null) {
                FrameLayout frameLayout = (FrameLayout) viewParent;
                frameLayout.removeView(houseAdView);
            }
            return houseAdView;
        }
        Log.d("BS_ADS", "++ Get new house ad");
        houseAdView = zalbeRiaActivity.getLayoutInflater().inflate(R.layout.house_ad, null);
        return houseAdView;
    }

    public final int getMaxThreads() {
        return maxThreads;
    }

    /**
     * The stored preference wins; with none stored the default follows the device, so a memory
     * class under 64 turns low memory mode on.
     */
    public final boolean lowMemoryMode() {
        SharedPreferences sharedPreferences = getSharedPreferences(ZALBERIA_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("low-memory-mode", isLowMemory());
    }

    public void handleOutOfMemoryError(OutOfMemoryError oome, boolean backup) {
        // Loaded state and file path are read before clearMemory resets the roster, because the
        // backup below still needs them.
        final boolean loaded = getRosterManager().isLoaded();
        final String filePath = loaded ? getRosterManager().getRoster().getFilePath() : null;
        clearMemory();
        if (backup) {
            // With backup set, the roster file is backed up and deleted on a background thread;
            // nothing happens when no roster was loaded.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    if (!loaded) {
                        return null;
                    }
                    getDataSource().backupAndDelete(filePath);
                    return null;
                }

            }.execute();
        }
        Log.e("BS_LOG", "+++ Out of memory: " + oome.getMessage() + "+++", oome);
        String msg = "ZalbeRia could not finish the operation because your device ran out of RAM.";
        // Low memory devices get a stronger recommendation, and the dialog also receives
        // isLowMemory.
        if (isLowMemory()) {
            msg = msg + " Older or slower devices with a low amount of RAM may not be able to create or load large or complex rosters.\n\nIt is recommended that you turn Low RAM Mode on.";
        } else {
            msg = msg + "\n\nYou can try turning on Low RAM Mode to avoid this error in future.";
        }
        currentActivity.showLowRamDialog("Ran Out of RAM!", msg, isLowMemory(), true, true);
    }

    /**
     * Memory class is in megabytes, so under 64 counts as low and 128 or more as high.
     */
    public final boolean isLowMemory() {
        return memoryClass < 64;
    }

    public final boolean isHighMemory() {
        return memoryClass >= 128;
    }

    /**
     * Passes the flag to the engine's setValidateData at once and commits it, so lowMemoryMode
     * returns it from then on.
     */
    public final void setLowMemoryMode(boolean lowMemoryMode) {
        rosterManager.setValidateData(lowMemoryMode);
        SharedPreferences sharedPreferences = getSharedPreferences(ZALBERIA_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("low-memory-mode", lowMemoryMode).commit();
    }

}
