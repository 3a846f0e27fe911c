package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.zalberia.mobile.rostereditor.ZalbeRiaApplication;
import net.zalberia.model.data.INamed;

import org.apache.commons.io.FileUtils;

import actions.ListItemAction;
import app.roster.RosterTextUtils;
import app.settings2.AccountInfo;
import app.ui.widget.ItemRowView;

/**
 * Static helpers shared by the screens: the signed-in account kept in preferences, versions,
 * sizes, HTML text, shared files and simple list views.
 */
public class AppUtils {

    private static final String PREFERENCES = "zalberia-shared-preferences";

    /**
     * Lives for the whole process. EnumSet is not thread-safe, so all access goes through the
     * synchronized wasActionShown().
     */
    private static final Set<ListItemAction> shownActions = EnumSet.noneOf(ListItemAction.class);

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    // Account

    /**
     * The account id, the name of the account's directory and file; null when signed out.
     */
    public static String getAccountName(Context context) {
        // The preference keys here must match those written by saveGoogleAccount() and removed by
        // clearAccount().
        return getPreferences(context).getString("account-id", null);
    }

    public static boolean isSignedIn(Context context) {
        return !RosterTextUtils.isEmpty(getAccountName(context));
    }

    public static boolean isGoogleSignedIn(Context context) {
        return isSignedIn(context) && getAccountInfo(context) == AccountInfo.GOOGLE;
    }

    /**
     * NONE when no provider is stored.
     */
    public static AccountInfo getAccountInfo(Context context) {
        AccountInfo accountInfo = AccountInfo.fromId(getPreferences(context).getString("account-info", null));
        // Whenever fromId() gives null, the result is NONE, so callers never get null.
        return (accountInfo == null) ? AccountInfo.NONE : accountInfo;
    }

    public static File getAccountDirectory(Context context, String accountId) {
        // Only builds the path; the folder is not created here.
        return new File(new File(context.getFilesDir(), "accounts"), accountId);
    }

    /**
     * Stores who signed in; the account itself is fetched on the next refresh.
     */
    public static void saveGoogleAccount(Context context, GoogleSignInAccount account) {
        Uri photoUrl = account.getPhotoUrl();
        // commit() writes synchronously, so the account is stored before this returns, and the
        // calling thread blocks until then.
        getPreferences(context).edit()
                .putString("account-id", account.getId())
                .putString("account-info", AccountInfo.GOOGLE.getId())
                .putString("account-name", account.getDisplayName())
                .putString("account-email", account.getEmail())
                .putString("account-image-url", (photoUrl == null) ? null : photoUrl.toString())
                .putBoolean("requires-account-refresh", true)
                .commit();
    }

    public static void saveSignInAccount(Context context, GoogleSignInAccount account) {
        saveGoogleAccount(context, account);
    }

    public static void clearAccount(Context context) {
        // The requires-account-refresh flag is left as it is.
        getPreferences(context).edit()
                .remove("account-id")
                .remove("account-info")
                .remove("account-name")
                .remove("account-email")
                .remove("account-image-url")
                .remove("account-image-path")
                .commit();
    }

    public static void clearSignIn(Context context) {
        clearAccount(context);
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isSignInAvailable(Context context) {
        return isPlayServicesAvailable(context) && isNetworkAvailable(context);
    }

    // Ads

    /**
     * Sizes the shared banner to its content, centred in whichever advert frame holds it.
     */
    public static void prepareAdView(AdView adView) {
        adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Ads can only be fetched online.
     */
    public static boolean isAdsEnabled(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * True when the action was already shown in this run; the first call marks it as shown, so
     * such an action happens at most once per run.
     */
    public static synchronized boolean wasActionShown(ListItemAction action) {
        return !shownActions.add(action);
    }

    /**
     * One thread per task, at most the application's thread limit and at least one.
     */
    public static int getThreadCount(ZalbeRiaApplication application, List<? extends Callable<?>> tasks) {
        // For example, a limit of 4 with 10 tasks gives 4, 2 tasks give 2, and an empty task list
        // still gives 1.
        return Math.max(1, Math.min(application.getMaxThreads(), tasks.size()));
    }

    // Shared files

    /**
     * Files handed to other apps live in the cache's "shared" folder, which the FileProvider
     * exposes.
     */
    public static File createTempFile(Context context, String fileName) {
        File sharedDir = new File(context.getCacheDir(), "shared");
        // mkdirs() does nothing when the folder already exists.
        sharedDir.mkdirs();
        // The writers below replace any file already there under this name.
        return new File(sharedDir, fileName);
    }

    /**
     * Copies the stream into a shared file and returns its content Uri; closeStream closes the
     * stream afterwards.
     */
    public static Uri createSharedFileUri(Context context, String fileName, InputStream inputStream, boolean closeStream) throws IOException {
        File file = createTempFile(context, fileName);
        try {
            FileUtils.copyToFile(inputStream, file);
        } finally {
            if (closeStream) {
                inputStream.close();
            }
        }
        // The authority has to match the FileProvider declared in the manifest, which is the
        // package name plus ".fileprovider".
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static Uri createSharedTextFileUri(Context context, String fileName, String text) throws IOException {
        File file = createTempFile(context, fileName);
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    // Text

    public static Spanned fromHtml(String html) {
        // FROM_HTML_MODE_LEGACY exists only from API 24; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    public static Spanned formatHtml(String html) {
        return fromHtml(html);
    }

    /**
     * Plain text as an HTML page that keeps its spacing and line breaks in a monospaced font.
     */
    public static String formatPlainText(String text) {
        // htmlEncode escapes <, >, & and quotes, so the text is never read as markup.
        return "<html><body><pre style=\"white-space: pre-wrap;\">" + TextUtils.htmlEncode(text) + "</pre></body></html>";
    }

    /**
     * The yearly price; a product that could not be looked up shows as unavailable.
     */
    public static String formatPrice(Context context, SkuDetails product) {
        if (product == null) {
            return "Price unavailable";
        }
        return product.getPrice() + " / year";
    }

    public static String getSupporterPassValueText(Activity activity, SkuDetails product) {
        if (product == null) {
            return "Supporter passes are not available right now.";
        }
        return "A supporter pass costs " + formatPrice(activity, product) + ".";
    }

    // Sizes

    public static int dpToPx(int dp) {
        // Uses the system display density, not an activity's. For example, 8 dp at density 2.0
        // gives 16 px, and 3 dp at 1.5 gives 4.5, rounded to 5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dipToPixels(int dip) {
        return dpToPx(dip);
    }

    // Versions

    private static PackageInfo getPackageInfo() {
        Context context = ZalbeRiaApplication.getZalbeRiaApplication();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app looks up its own package. The checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The manifest's version name, e.g. "2.04.00" or "2.04.00-beta".
     */
    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    /**
     * With the build number in brackets, e.g. "2.04.00 (400)".
     */
    public static String getVersionName(boolean withBuild) {
        PackageInfo packageInfo = getPackageInfo();
        return withBuild ? packageInfo.versionName + " (" + packageInfo.versionCode + ")" : packageInfo.versionName;
    }

    /**
     * The version number without any alpha/beta suffix, with the build number appended when
     * asked, e.g. "2.04.00" or "2.04.00.400"; versions compare as these strings.
     */
    public static String getVersionString(boolean withBuild) {
        PackageInfo packageInfo = getPackageInfo();
        String version = packageInfo.versionName.split("[- ]")[0];
        return withBuild ? version + "." + packageInfo.versionCode : version;
    }

    public static boolean isAlpha() {
        return getVersionName().toLowerCase().contains("alpha");
    }

    public static boolean isBeta() {
        return getVersionName().toLowerCase().contains("beta");
    }

    // Dates

    /**
     * A missing date counts as older.
     */
    public static boolean isOlderThanDays(int days, Date date) {
        // For example, with days = 7 only dates more than 7 days before now count, so future dates
        // are never older.
        return date == null || date.getTime() < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }

    /**
     * True when the date is no more than the given days before or after now.
     */
    public static boolean isWithinDays(int days, Date date) {
        // The window reaches both ways: with days = 1, anything within 24 hours before or after
        // now. A null date is never within.
        return date != null && Math.abs(date.getTime() - System.currentTimeMillis()) <= TimeUnit.DAYS.toMillis(days);
    }

    // Network, intents and packages

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * An intent is marked by an extra, which stays with the activity's intent.
     */
    public static boolean isIntentHandled(Intent intent) {
        // An intent without the extra counts as not handled.
        return intent.getBooleanExtra("intent-handled", false);
    }

    public static void markIntentHandled(Intent intent) {
        intent.putExtra("intent-handled", true);
    }

    /**
     * Nothing outside the start screen asks it to rerun its start chain on resume.
     */
    public static boolean shouldReloadOnResume() {
        return false;
    }

    public static boolean isIntentActionAvailable(Context context, String action) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
        // implicit startActivity() can reach.
        return !context.getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getStoreUrl(Activity activity) {
        return "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }

    // Views

    public static void setupWebView(WebView webView) {
        webView.getSettings().setDefaultTextEncodingName("utf-8");
    }

    public static void configureWebView(WebView webView) {
        setupWebView(webView);
    }

    /**
     * An empty list row of the given row height, e.g. to let the last row scroll clear of a
     * floating button.
     */
    public static View inflateLoadingRow(LayoutInflater inflater, ItemRowView.RowSize rowSize) {
        // The row size's height is taken as dp.
        return createSpacer(inflater, rowSize.getHeight());
    }

    public static View createLoadingView(LayoutInflater inflater, ItemRowView.RowSize rowSize) {
        return inflateLoadingRow(inflater, rowSize);
    }

    public static View createEmptyRow(LayoutInflater inflater, ItemRowView.RowSize rowSize) {
        return inflateLoadingRow(inflater, rowSize);
    }

    public static View inflateSpacerView(LayoutInflater inflater, ItemRowView.RowSize rowSize) {
        return inflateLoadingRow(inflater, rowSize);
    }

    /**
     * An empty list row of the given height in dp.
     */
    public static View createSpacer(LayoutInflater inflater, int heightDp) {
        View spacer = new View(inflater.getContext());
        // Uses list layout params, as the spacer is meant to be a list row.
        spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(heightDp)));
        return spacer;
    }

    /**
     * A spacer indented like a row at the given depth (4 dp a level, as ItemRowView indents).
     */
    public static View createSpacerView(LayoutInflater inflater, int depth, int heightDp) {
        View spacer = createSpacer(inflater, heightDp);
        // For example, depth 3 gives a 12 dp left padding.
        spacer.setPadding(dpToPx(depth * 4), 0, 0, 0);
        return spacer;
    }

    /**
     * Shows named items by name; a missing (null) item shows blank. singleLine cuts long names
     * short with an ellipsis instead of wrapping them.
     */
    public static class SpinnerAdapter extends ArrayAdapter<INamed> {

        private final boolean singleLine;

        public SpinnerAdapter(Context context, List<? extends INamed> items, boolean singleLine) {
            // Copied, because ArrayAdapter's add and remove change its own list and must not
            // change the caller's.
            super(context, android.R.layout.simple_spinner_item, new ArrayList<INamed>(items));
            this.singleLine = singleLine;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindName(android.R.layout.simple_spinner_item, position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return bindName(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
        }

        private View bindName(int layout, int position, View convertView, ViewGroup parent) {
            // Both platform layouts have a TextView as their root, so the cast holds for freshly
            // inflated views.
            TextView textView = (TextView) ((convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false));
            INamed item = getItem(position);
            textView.setText((item == null) ? "" : item.getName());
            // Set on every bind, since a reused view may come from another adapter setting.
            textView.setSingleLine(singleLine);
            if (singleLine) {
                textView.setEllipsize(TextUtils.TruncateAt.END);
            }
            return textView;
        }
    }

    /**
     * The constants of an enum in declaration order, so a constant's ordinal is its position.
     */
    public static class EnumSpinnerAdapter extends SpinnerAdapter {

        public EnumSpinnerAdapter(Context context, INamed[] values) {
            // The array is copied by the super constructor, and long names are always cut to one
            // line.
            super(context, Arrays.asList(values), true);
        }
    }

}
