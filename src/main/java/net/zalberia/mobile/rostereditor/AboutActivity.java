/*
 * Runs a tabbed About screen: a ViewPager with one page per AboutTab constant, each page a
 * fragment that loads bundled HTML into a WebView or shows supporter-pass account details. The
 * startTab field is the shared state: onCreate fills it from saved state or intent extras, tab
 * selection updates it, onSaveInstanceState persists its id, and setupLayout, rerun on each
 * onResumeFragments, moves the pager back to it. Supporter-pass buying runs handleReceiptResult,
 * an optional round trip to another app through requestReceiptVerification and onActivityResult,
 * then loadProducts, a ProductListView dialog and onPurchasesUpdated. Network, billing and
 * sign-out work runs in LoadingTask subclasses shown through a LoadingDialogFragment, with errors
 * collected and shown when each task completes.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zalberia.model.account.SignedUserAccount;
import net.zalberia.model.account.SupporterPass;
import net.zalberia.model.data.INamed;

import app.settings2.Platform;
import app.settings2.SkuId;
import app.datafile.DataFileIo;
import app.datafile.SupporterPassFilter;
import app.roster.ErrorEntry;
import app.roster.RosterException;
import app.roster.RosterTextUtils;
import util.AppUtils;

/**
 * Fragments in this class reach back into the activity by casting getZalbeRiaActivity() to
 * AboutActivity, so the supporter page's buy and sign-out buttons only work while it is hosted
 * here.
 */
public class AboutActivity extends ZalbeRiaActivity {
    // Tabs
    public enum AboutTab implements INamed {
        /**
         * Declaration order is page order: setupLayout indexes AboutTab.values() by pager position
         * for titles, fragments and icons, and uses ordinal() as the pager index. Reordering these
         * constants reorders the tabs and what each position shows.
         */
        SUPPORTER("supporter", "Supporter", R.drawable.icons_font_supporter_64_white), SHARE("shareText",
                "Share", R.drawable.icons_font_share_alt_64_white), WHATS_NEW("whatsNew", "What's New", R.drawable.icons_font_exclamation_64_white),
        HELP("help", "Help", R.drawable.icons_font_question_64_white), REPORT_BUG("reportBug", "Report Bug",
                R.drawable.icons_font_bug_64_white), ABOUT("about", "About", R.drawable.icons_font_info_64_white);

        /**
         * Stable key written to the "start-tab" saved-state entry and read from the "start-tab"
         * intent extra; changing it breaks restoring a saved tab id.
         */
        private final String id;
        private final String label;
        private final int iconRes;

        AboutTab(final String id, final String label, final int iconRes) {
            this.id = id;
            this.label = label;
            this.iconRes = iconRes;
        }

        /**
         * Linear search over all constants; null or empty input and any unknown id give null, and
         * callers then fall back to ABOUT.
         */
        public static AboutTab fromId(final String id) {
            if (RosterTextUtils.isEmpty(id)) {
                return null;
            }
            for (final AboutTab tab : AboutTab.values()) {
                if (tab.getId().equals(id)) {
                    return tab;
                }
            }
            return null;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getId() {
            return id;
        }

        /**
         * The label doubles as the pager page title returned by getPageTitle.
         */
        @Override
        public String getName() {
            return label;
        }
    }

    // Store links
    public enum StoreLink implements INamed {
        /**
         * ShareFragment adds one tab per constant in this order, so GOOGLE, the first, is the tab
         * selected when the share page opens.
         */
        GOOGLE("google", "Google", R.drawable.icons_font_android_64_white, R.drawable.icons_font_android_64_green,
                "https://play.google.com/store/apps/details?id=YOUR_APP_ID"),
        APPLE("apple", "Apple", R.drawable.icons_font_apple_64_white, R.drawable.icons_font_apple_64_grey,
                "https://itunes.apple.com/app/idYOUR_APP_ID"),
        HOME("website", "Website", R.drawable.icons_font_rocket_64_white, R.drawable.icons_font_rocket_64_blue,
                "https://website.example");

        private final String id;
        private final String label;
        private final int iconRes;
        /**
         * Drawn in the large share image when this store's tab is selected, while iconRes is the
         * small tab icon.
         */
        private final int shareIconRes;
        private final String url;

        StoreLink(final String id, final String label, final int iconRes, final int shareIconRes, final String url) {
            this.id = id;
            this.label = label;
            this.iconRes = iconRes;
            this.shareIconRes = shareIconRes;
            this.url = url;
        }

        /**
         * Same lookup rule as AboutTab.fromId: null for empty or unmatched ids. ShareFragment
         * relies on every tab tag being one of these ids, since it dereferences the result without
         * a null check.
         */
        public static StoreLink fromId(final String id) {
            if (RosterTextUtils.isEmpty(id)) {
                return null;
            }
            for (final StoreLink storeLink : StoreLink.values()) {
                if (storeLink.getId().equals(id)) {
                    return storeLink;
                }
            }
            return null;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getShareIconRes() {
            return shareIconRes;
        }

        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return label;
        }
    }

    // Fields
    private AboutTab startTab;
    /**
     * Comes only from the launching intent's "show-purchase" extra; onCreate sets it to false when
     * restoring from saved state, so a recreated activity does not reopen the purchase flow. It is
     * handed to SupporterFragment through its arguments.
     */
    private boolean showPurchase;

    // Private helper methods
    private boolean hasVerifiedReceipt(final Intent data) {
        // Returns true only when a guid saved by requestReceiptVerification exists, the result
        // intent carries a true verify flag, and its guid matches after stripping. A null intent,
        // such as the null that the supporter buttons pass into handleReceiptResult, is always
        // false.
        if (data == null) {
            return false;
        }
        final Application app = getApplication();
        final SharedPreferences preferences = app.getSharedPreferences("zalberia-shared-preferences", Context.MODE_PRIVATE);

        final String guid = preferences.getString("old-zalberia-pro-verify-receipt-guid", null);
        // The saved guid is removed before any other check, so every result consumes it; a second
        // result that reuses the same guid then finds nothing saved and fails. commit() writes
        // synchronously, so the removal is on disk before the method returns.
        preferences.edit().remove("old-zalberia-pro-verify-receipt-guid").commit();
        if (RosterTextUtils.isEmpty(guid)) {
            return false;
        }

        // A missing flag reads as false, so a result from an app that does not set it counts as
        // unverified.
        final boolean isVerifiedUser = data.getExtras().getBoolean("old-zalberia-pro-verify-receipt-result", false);
        if (!isVerifiedUser) {
            return false;
        }

        final String resultGuid = data.getExtras().getString("old-zalberia-pro-verify-receipt-guid");
        if (RosterTextUtils.isEmpty(resultGuid)) {
            return false;
        }

        // The returned guid may carry the other app's package name and a "::" separator. Both are
        // stripped before comparing, e.g. "net.zalberia.rostereditorpro::abc" becomes "abc",
        // which must equal the guid saved in requestReceiptVerification.
        final String shortGuid = resultGuid.replace("net.zalberia.rostereditorpro", "").replace("::", "");

        return shortGuid.equals(guid);
    }

    private void selectTab(final AboutTab tab) {
        // Recording the tab here is what lets onSaveInstanceState and the next setupLayout return
        // the user to the page they last chose.
        startTab = tab;
        // The supporter page needs a signed-in account: without one the sign-in screen opens and
        // this activity finishes, so the page is never shown signed out.
        if (tab == AboutTab.SUPPORTER) {
            if (!AppUtils.isSignedIn(this)) {
                showSignInActivity();
                finish();
            }
        }
    }

    /**
     * Decides how a purchase starts. Example: no old pass, old app installed, called with null
     * from a button, so hasVerifiedReceipt is false and the dialog appears; OK runs
     * requestReceiptVerification, the reply comes back via onActivityResult to this method with
     * real data, and if verified loadProducts(true) lists the discounted product. With an old pass
     * already held, it goes straight to loadProducts(false).
     */
    private void handleReceiptResult(final Intent data) {
        final boolean hasOldPro = hasOldZalbeRiaProSupporterPass();
        // True when some installed activity answers the other app's verify action, meaning that
        // app is present and can be asked for its receipt.
        final boolean hasOldProApk = AppUtils.isIntentActionAvailable(this,
                "net.zalberia.rostereditorpro.VERIFY_RECEIPT");

        // A verified receipt turns on purchase mode, which makes ProductListView offer the old
        // yearly product instead of the regular yearly one.
        if(!hasOldPro && hasVerifiedReceipt(data)) {
            loadProducts(true);
        } else if (hasOldProApk && !hasOldPro) {
            new AlertDialog.Builder(AboutActivity.this)
                    .setMessage("It looks like you have the old version of ZalbeRia Pro installed. Tap OK to verify your purchase and you can buy an " +
                            "Android Supporter Pass at a discount!")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            requestReceiptVerification();
                        }
                    }).setNeutralButton("Not Now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Declining verification still lets the user buy, just without purchase mode.
                    loadProducts(false);
                }
            }).show();
        } else {
            // Reached when the user already holds the old pass, or when the other app is absent
            // and no verified receipt came back.
            loadProducts(false);
        }
    }

    /**
     * Fetches every known SKU in the background and, on success, shows them in a dialog; forceLoad
     * is passed on as ProductListView's purchaseMode, which picks which yearly product is listed.
     */
    private void loadProducts(final boolean forceLoad) {
        final AboutActivity owner = this;

        final LoadingDialogFragment dialog = LoadingDialogFragment.newInstance("Getting Products...");
        final LoadingTask<Void, Void, Void> task = new LoadingTask<Void, Void, Void>(dialog) {
            // Starts empty so that when getSkuDetails throws, onTaskComplete still sees an empty
            // list rather than null.
            private List<SkuDetails> products = new ArrayList<>();

            @Override
            protected void onTaskComplete() {
                // An empty result is treated as failure with its own message even when no
                // exception was raised, so the user never gets an empty product dialog.
                if (products.isEmpty()) {
                    setFailed(true);
                    getErrors().add(new ErrorEntry("Failed to get products.\n\nNo products found."));
                }
                // When failed, the error display replaces the product dialog and nothing else
                // happens.
                if (showErrorIfFailed()) {
                    return;
                }

                // The dialog is built before the list view because ProductListView keeps it and
                // dismisses it when a buy button is tapped; Cancel closes it without buying.
                final AlertDialog dialog = new AlertDialog.Builder(AboutActivity.this).setNegativeButton("Cancel", null).create();
                final ProductListView listView = new ProductListView(owner, dialog, products, forceLoad);

                dialog.setView(listView);
                dialog.show();
            }

            @Override
            protected Void doInBackground(final Void... voids) {
                try {
                    // All SkuId constants are requested; deciding which ones to show is left to
                    // ProductListView.populateProducts.
                    final List<SkuId> skuIds = new ArrayList<>();
                    for (final SkuId skuId : SkuId.values()) {
                        skuIds.add(skuId);
                    }
                    // This assignment is skipped when getSkuDetails throws, leaving the empty list
                    // from the field initialiser.
                    products = getSupporterPassUtils().getSkuDetails(skuIds);
                } catch (final RosterException ex) {
                    setFailed(true);
                    getErrors().addAll(ex.getEntries());
                }
                return null;
            }
        };
        dialog.setTask(task);
        dialog.show(getSupportFragmentManager(), "loading-dialog");
    }

    /**
     * Deletes only the local account data in the background; the activity finishes only when
     * deletion succeeded, otherwise the IOException is shown and the user stays on the page.
     */
    private void signOutLocal() {
        final LoadingDialogFragment dialog = LoadingDialogFragment.newInstance("Signing Out...");
        final LoadingTask<Void, Void, Void> task = new LoadingTask<Void, Void, Void>(dialog) {
            @Override
            protected void onTaskComplete() {
                if (showErrorIfFailed()) {
                    return;
                }
                finish();
            }

            @Override
            protected Void doInBackground(final Void... voids) {
                try {
                    deleteAccount();
                } catch (final IOException ex) {
                    setFailed(true);
                    getErrors().add(new ErrorEntry("Failed delete local account data.", ex));
                }
                return null;
            }
        };
        dialog.setTask(task);
        dialog.show(getSupportFragmentManager(), "loading-dialog");
    }

    /**
     * Signs out of Google first and deletes local account data only after that succeeds, so a
     * failed Google sign-out leaves local data intact and the activity open.
     */
    private void signOutGoogleAndLocal() {
        final LoadingDialogFragment dialog = LoadingDialogFragment.newInstance("Signing Out...");
        final LoadingTask<Void, Void, Void> task = new LoadingTask<Void, Void, Void>(dialog) {
            @Override
            protected void onTaskComplete() {
                if (showErrorIfFailed()) {
                    return;
                }
                finish();
            }

            @Override
            protected Void doInBackground(final Void... voids) {
                final PendingResult<com.google.android.gms.common.api.Status> result = Auth.GoogleSignInApi.signOut(getGoogleApiClient());
                // Blocks the background thread for up to five seconds; a timeout or error yields a
                // non-success status, so the pending call is cancelled and its status message is
                // added to the errors.
                final com.google.android.gms.common.api.Status status = result.await(5, TimeUnit.SECONDS);
                if (!status.isSuccess()) {
                    result.cancel();
                    setFailed(true);
                    getErrors().add(new ErrorEntry("Failed to sign out from Google.\n\n" + status.getStatusMessage()));
                    return null;
                }

                try {
                    deleteAccount();
                } catch (final IOException ex) {
                    setFailed(true);
                    getErrors().add(new ErrorEntry("Failed delete local account data.", ex));
                }
                return null;
            }
        };
        dialog.setTask(task);
        dialog.show(getSupportFragmentManager(), "loading-dialog");
    }

    /**
     * Starts the receipt round trip that hasVerifiedReceipt later checks: a fresh UUID is saved
     * locally and sent to the other app, which is expected to echo it back with its verify result.
     */
    private void requestReceiptVerification() {
        final String guid = RosterTextUtils.generateUuid();

        final Application app = getApplication();
        final SharedPreferences preferences = app.getSharedPreferences("zalberia-shared-preferences", Context.MODE_PRIVATE);
        // commit() is synchronous, so the guid is stored before the other app is launched and can
        // answer.
        preferences.edit().putString("old-zalberia-pro-verify-receipt-guid", guid).commit();

        final Bundle extras = new Bundle();
        extras.putString("old-zalberia-pro-verify-receipt-guid", guid);

        final Intent intent = new Intent("net.zalberia.rostereditorpro.VERIFY_RECEIPT");
        // Limits the intent to that one package, so no other app that declares the same action can
        // receive the guid or reply.
        intent.setPackage("net.zalberia.rostereditorpro");
        intent.putExtras(extras);

        // Request code 8012 is the value onActivityResult matches to route the reply into
        // handleReceiptResult.
        startActivityForResult(intent, 8012);
    }

    // Overridden Activity methods
    @Override
    protected void setupLayout(final int layoutResId) {
        // Runs from onResumeFragments on every resume, so the adapter, tab icons and current page
        // are set up again each time and land on startTab.
        super.setupLayout(layoutResId);

        // View pager
        final ViewPager pager = findViewById(R.id.activity_about_view_pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed, so onResume
        // work in fragments, such as HTML loading or account sync, runs when that page becomes
        // current rather than for neighbouring pages.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return AboutTab.values().length;
            }

            @Override
            public CharSequence getPageTitle(final int position) {
                final AboutTab tab = AboutTab.values()[position];
                return tab.getName();
            }

            @Override
            public Fragment getItem(final int position) {
                final AboutTab tab = AboutTab.values()[position];

                switch (tab) {
                    case SUPPORTER:
                        // The flag reaches the fragment through its arguments, where bindAccount
                        // reads it once and then removes it.
                        return SupporterFragment.newInstance(showPurchase);

                    case SHARE:
                        return new ShareFragment();

                    case WHATS_NEW:
                        return new WhatsNewFragment();

                    case HELP:
                        return new HelpFragment();

                    case ABOUT:
                        return new AboutFragment();

                    case REPORT_BUG:
                        return new ReportBugFragment();
                }
                // The switch covers all six constants, so this line is only reached if a constant
                // is added without a case.
                throw new IllegalArgumentException("Tab not recognised");
            }
        });

        // Tab layout
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.activity_about_tab_layout);
        // Creates one tab per adapter page, titled from getPageTitle, so tab i matches
        // AboutTab.values()[i].
        tabLayout.setupWithViewPager(pager);
        // Extending ViewPagerOnTabSelectedListener keeps the default behaviour of moving the pager
        // when super is called; the extra selectTab call records the tab and enforces sign-in for
        // the supporter page.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager) {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                super.onTabSelected(tab);
                selectTab(AboutTab.values()[tab.getPosition()]);
            }
        });

        // Icons are set by index after setupWithViewPager because that call builds tabs from
        // titles only.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setIcon(AboutTab.values()[i].getIconRes());
        }

        // Start tab
        if (startTab == null) {
            startTab = AboutTab.ABOUT;
        }
        // ordinal() equals the pager position because the adapter indexes values() by position.
        pager.setCurrentItem(startTab.ordinal());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only replies to requestReceiptVerification are handled; other request codes are left to
        // the superclass call above.
        if (requestCode == 8012) {
            handleReceiptResult(data);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When restoreSavedRoster reports true, onCreate stops here and neither startTab nor
        // showPurchase is set from saved state or intent.
        if (restoreSavedRoster(savedInstanceState)) {
            return;
        }

        // Saved state takes precedence over the intent; showPurchase is forced false so
        // recreation, for example after rotation, does not launch the purchase flow again.
        if (savedInstanceState != null && savedInstanceState.containsKey("start-tab")) {
            final String tabId = savedInstanceState.getString("start-tab");
            startTab = AboutTab.fromId(tabId);
            showPurchase = false;
        }
        else {
            // Extras are optional: with no bundle both fields keep their defaults and the ABOUT
            // fallback below applies.
            final Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                final String tabId = bundle.getString("start-tab");
                startTab = AboutTab.fromId(tabId);
                showPurchase = bundle.getBoolean("show-purchase", false);
            }
        }

        // Default selection
        if (startTab == null) {
            // Covers a missing or unknown tab id, since fromId returns null for both.
            startTab = AboutTab.ABOUT;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Rebuilding here rather than in onCreate means returning to the activity, for example
        // after sign-in or a purchase, reapplies startTab.
        setupLayout(R.layout.activity_about);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the id rather than the ordinal, so onCreate reads it back through
        // AboutTab.fromId.
        outState.putString("start-tab", startTab.getId());
    }

    @Override
    public void onPurchasesUpdated(final BillingResult billingresult, final List<Purchase> purchases) {
        // Any code other than OK, including a user cancelling the purchase, shows the billing
        // debug message and saves nothing.
        final int responseCode = billingresult.getResponseCode();
        if (responseCode != BillingResponseCode.OK) {
            new AlertDialog.Builder(this)
                    .setTitle("Purchase Failed")
                    .setMessage(billingresult.getDebugMessage())
                    .setPositiveButton("OK", null)
                    .show();
        } else {
            // Successful purchases are saved in the background; on success the supporter tab is
            // selected, which also sends an unsigned user to sign-in.
            final LoadingDialogFragment dialog = LoadingDialogFragment.newInstance("Saving Purchase...");
            final LoadingTask<Void, Void, Void> task = new LoadingTask<Void, Void, Void>(dialog) {
                @Override
                protected void onTaskComplete() {
                    if (showErrorIfFailed()) {
                        return;
                    }
                    selectTab(AboutTab.SUPPORTER);
                }

                @Override
                protected Void doInBackground(final Void... voids) {
                    try {
                        // A silent Google sign-in is attempted before the purchases are saved; a
                        // RosterException from either call is logged and shown when the task
                        // completes.
                        signInGoogleSilent();
                        getSupporterPassUtils().savePurchases(purchases, true);
                    } catch (RosterException ex) {
                        getZalbeRiaApplication().logError(ex);
                        setFailed(true);
                        getErrors().addAll(ex.getEntries());
                    }
                    return null;
                }
            };
            dialog.setTask(task);
            dialog.show(getSupportFragmentManager(), "loading-dialog");
        }
    }

    public void signOutGoogleAsync() {
        // Picks the sign-out path from whether a Google session exists, so local-only accounts
        // skip the Google call and its five-second wait.
        if (AppUtils.isGoogleSignedIn(this)) {
            signOutGoogleAndLocal();
        } else {
            signOutLocal();
        }
    }

    // Sub classes
    public static class ReportBugFragment extends ZalbeRiaFragment {
        // Overridden Fragment methods
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // Only inflates the holder layout; the HTML is built in onResume so it reflects the
            // currently loaded data files whenever the page is shown.
            return inflater.inflate(R.layout.fragment_report_bug, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            try {
                // Read html file
                final InputStream stream = getActivity().getResources().openRawResource(R.raw.fragment_report_bug_html);
                String html = DataFileIo.readText(stream);

                // Format author list
                String authorList = RosterTextUtils.buildAuthorsHtml(getRosterManager());
                if (RosterTextUtils.isEmpty(authorList)) {
                    authorList = "<p class=\"italic\">[No data file author contact details available. Try loading the data file that that you are having a problem with.]</p>";
                }

                // Set replacements
                html = html.replace("###DATA_FILE_AUTHORS###", authorList);
                html = html.replace("###STORE_URL###", AppUtils.getStoreUrl(getZalbeRiaActivity()));

                final WebView webView = getView().findViewById(R.id.fragment_report_bug_web_view);
                AppUtils.setupWebView(webView);
                // Every link tap is intercepted: both overloads pass the URL to handleLink and
                // return true, so the WebView itself never navigates. The String overload serves
                // older API levels and the WebResourceRequest overload serves newer ones.
                webView.setWebViewClient(new WebViewClient() {
                    private void handleLink(final WebView view, final String uri) {
                        if (uri.equals("zalberia://update-data")) {
                            getZalbeRiaActivity().showUpdateDataDialog(true);
                        }
                        else {
                            getZalbeRiaActivity().openUrl(uri);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final String uri) {
                        handleLink(view, uri);
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                        handleLink(view, request.getUrl().toString());
                        return true;
                    }
                });
                // The base URL lets relative image paths in the HTML resolve to the app's drawable
                // resources.
                webView.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "utf-8", null);
            } catch (IOException ex) {
                // A read failure is only logged, leaving the WebView empty.
                Log.e("BS_LOG", "Reading report bug file", ex);
            }
        }
    }

    public static class ShareFragment extends ZalbeRiaFragment {
        // Overridden Fragment methods
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // Builds one store tab per StoreLink; selecting a tab swaps the large share image to
            // that store's share icon.
            final View view = inflater.inflate(R.layout.fragment_share, container, false);
            final ImageView shareImage = (ImageView) view.findViewById(R.id.fragment_share_image);

            final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.fragment_share_store_tab_layout);
            for (final StoreLink storeLink : StoreLink.values()) {
                final TabLayout.Tab tab = tabLayout.newTab();
                // The tag holds the store id so the selection listener can map a tab back to its
                // StoreLink through fromId.
                tab.setTag(storeLink.getId());
                tab.setIcon(storeLink.getIconRes());
                tab.setText(storeLink.getName());
                tabLayout.addTab(tab);
            }
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(final TabLayout.Tab tab) {
                    final StoreLink store = StoreLink.fromId(tab.getTag().toString());
                    shareImage.setImageResource(store.getShareIconRes());
                }

                @Override
                public void onTabUnselected(final TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(final TabLayout.Tab tab) {
                }
            });
            // TabLayout already selects the first tab added, before the listener exists, so this
            // select() counts as a reselection, which the listener ignores. The next line
            // therefore sets the starting image directly.
            tabLayout.getTabAt(0).select();
            shareImage.setImageResource(StoreLink.values()[0].getShareIconRes());

            final Button shareButton = (Button) view.findViewById(R.id.fragment_share_button);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The answer is passed as the first argument of the share call: Yes passes
                    // true and No passes false; both pass true as the second argument.
                    new AlertDialog.Builder(getActivity())
                            .setMessage("Do you want to include your data files?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    ((ZalbeRiaActivity) getActivity()).shareZalbeRia(true, true);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    ((ZalbeRiaActivity) getActivity()).shareZalbeRia(false, true);
                                }
                            })
                            .show();
                }
            });

            return view;
        }
    }

    public static class WhatsNewFragment extends ZalbeRiaFragment {
        // Overridden Fragment methods
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // As with ReportBugFragment, the HTML is built in onResume so it reflects the current
            // supporter status each time the page is shown.
            return inflater.inflate(R.layout.fragment_whats_new, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            try {
                // Read html file
                InputStream stream = getActivity().getResources().openRawResource(R.raw.fragment_whats_new_html);
                String html = DataFileIo.readText(stream);

                // Add place holder text for supporter and free versions
                if (getZalbeRiaActivity().hasValidSupporterPass()) {
                    final String message = "<p><span class=\"bold big\">Help a friend!</span> Click &quot;Share ZalbeRia&quot;" +
                            " in the menu to help a friend get set up with ZalbeRia.</p>";
                    html = html.replace("###FREE_VERSION_PLACEHOLDER###", message);
                } else {
                    stream = getActivity().getResources().openRawResource(R.raw.fragment_whats_new_free_version_html);
                    final String freeMessage = DataFileIo.readText(stream);
                    html = html.replace("###FREE_VERSION_PLACEHOLDER###", freeMessage);
                }

                // Alpha / beta
                String alphaBetaNotice = "";
                // Alpha takes priority over beta; for a normal release the placeholder is replaced
                // with an empty string so the marker never shows.
                if (AppUtils.isAlpha()) {
                    stream = getActivity().getResources().openRawResource(R.raw.fragment_whats_new_alpha_html);
                    alphaBetaNotice = DataFileIo.readText(stream);
                    html = html.replace("###ALPHA_BETA_PLACEHOLDER###", alphaBetaNotice);
                }
                else if (AppUtils.isBeta()) {
                    stream = getActivity().getResources().openRawResource(R.raw.fragment_whats_new_beta_html);
                    alphaBetaNotice = DataFileIo.readText(stream);
                    html = html.replace("###ALPHA_BETA_PLACEHOLDER###", alphaBetaNotice);
                }
                else {
                    html = html.replace("###ALPHA_BETA_PLACEHOLDER###", "");
                }

                final WebView webView = getView().findViewById(R.id.fragment_whats_new_web_view);
                AppUtils.setupWebView(webView);
                webView.setWebViewClient(new WebViewClient() {
                    private void handleLink(final WebView view, final String uri) {
                        if (uri.equals("zalberia://support")) {
                            getZalbeRiaActivity().showSignInActivity();
                            getZalbeRiaActivity().finish();
                        }
                        else if (uri.equals("zalberia://manage-data")) {
                            getZalbeRiaActivity().showManageDataActivity();
                            getZalbeRiaActivity().finish();
                        }
                        else {
                            getZalbeRiaActivity().openUrl(uri);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final String uri) {
                        handleLink(view, uri);
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                        handleLink(view, request.getUrl().toString());
                        return true;
                    }
                });
                webView.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "utf-8", null);
            } catch (IOException ex) {
                Log.e("BS_LOG", "Reading what's new file", ex);
            }
        }
    }

    public static class AboutFragment extends ZalbeRiaFragment {
        // Overridden Fragment methods
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Unlike the report and what's-new pages, this HTML is built once in onCreateView, so
            // the version and author list are captured when the view is created.
            final View view = inflater.inflate(R.layout.fragment_about, container, false);

            try {
                // Read html file
                final InputStream stream = getActivity().getResources().openRawResource(R.raw.fragment_about_html);
                String html = DataFileIo.readText(stream);

                // Get data file author list
                final String authorList = RosterTextUtils.buildAuthorsHtml(getRosterManager());

                // Replace place holders
                html = html.replace("###VERSION###", AppUtils.getVersionName(true));
                html = html.replace("###DATA_FILE_AUTHORS###", authorList);

                final WebView webView = view.findViewById(R.id.fragment_about_web_view);
                AppUtils.setupWebView(webView);
                webView.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "utf-8", null);
            } catch (IOException ex) {
                Log.e("BS_LOG", "Reading about file", ex);
            }

            return view;
        }
    }

    public static class HelpFragment extends ZalbeRiaFragment {
        // Overridden Fragment methods
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.fragment_help, container, false);

            try {
                // Read html file
                final InputStream stream = getActivity().getResources().openRawResource(R.raw.fragment_help_html);
                String html = DataFileIo.readText(stream);

                // Replace place holders
                html = html.replace("###STORE_URL###", AppUtils.getStoreUrl(getZalbeRiaActivity()));

                final WebView webView = view.findViewById(R.id.fragment_help_web_view);
                AppUtils.setupWebView(webView);
                webView.setWebViewClient(new WebViewClient() {
                    private void handleLink(final WebView view, final String uri) {
                        if (uri.equals("zalberia://update-data")) {
                            getZalbeRiaActivity().showUpdateDataDialog(true);
                        }
                        else {
                            getZalbeRiaActivity().openUrl(uri);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final String uri) {
                        handleLink(view, uri);
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                        handleLink(view, request.getUrl().toString());
                        return true;
                    }
                });
                webView.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "utf-8", null);
            } catch (IOException ex) {
                Log.e("BS_LOG", "Reading about file", ex);
            }

            final Button manageDataButton = (Button) view.findViewById(R.id.fragment_help_manage_data_button);
            manageDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Opens data management without finishing this activity, unlike the
                    // manage-data link on the what's-new page.
                    getZalbeRiaActivity().showManageDataActivity();
                }
            });

            final Button guideButton = (Button) view.findViewById(R.id.fragment_help_guide_button);
            guideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    getZalbeRiaActivity().openUrl("https://website.example?tab=help");
                }
            });

            return view;
        }
    }

    public static class SupporterFragment extends ZalbeRiaFragment {
        // Static methods
        public static SupporterFragment newInstance(boolean showPurchase) {
            // The flag is stored in the fragment arguments so it is kept if the fragment is
            // recreated, and bindAccount can clear it after one use.
            SupporterFragment fragment = new SupporterFragment();
            Bundle args = new Bundle();
            args.putBoolean("show-purchase", showPurchase);
            fragment.setArguments(args);
            return fragment;
        }

        // Private helper methods
        private void bindAccount(final SignedUserAccount account, final SkuDetails product) {
            // Runs from a task completion callback, so the fragment may already be detached;
            // without this guard getView() and the activity lookups would fail.
            if (!isAdded()) {
                return;
            }

            final View view = getView();
            final SharedPreferences preferences = getZalbeRiaActivity().getSharedPreferences("zalberia-shared-preferences", Context.MODE_PRIVATE);
            preferences.getString("open-id-issuer", null);
            // The pass list decides both the buy button label and which of the two detail layouts
            // below is visible.
            final List<SupporterPass> passes = SupporterPassFilter.getSupporterPasses(account);

            // Avatar
            final ImageView imgAvatar = view.findViewById(R.id.fragment_supporter_avatar_image);
            // The avatar is loaded from a stored file path when that file still exists; a missing
            // key or missing file shows the default avatar.
            if (preferences.contains("account-image-path")) {
                final String path = preferences.getString("account-image-path", null);
                final File imgFile = new File(path);
                if (imgFile.exists()) {
                    final Bitmap bitmap = BitmapFactory.decodeFile(path);
                    imgAvatar.setImageBitmap(bitmap);
                }
                else {
                    imgAvatar.setImageResource(R.drawable.default_avatar);
                }
            }
            else {
                imgAvatar.setImageResource(R.drawable.default_avatar);
            }

            // Name / email
            final TextView txtName = view.findViewById(R.id.fragment_supporter_name_text_view);
            txtName.setText(preferences.getString("account-name", null));
            final TextView txtEmail = view.findViewById(R.id.fragment_supporter_email_text_view);
            txtEmail.setText(preferences.getString("account-email", null));

            // Buy / renew button
            final Button buyCancelButton = (Button) view.findViewById(R.id.fragment_supporter_buy_cancel_button);
            if (passes.isEmpty()) {
                buyCancelButton.setText("Support ZalbeRia");
            }
            else {
                buyCancelButton.setText("Buy / Renew Passes");
            }
            // Passes null to handleReceiptResult, so hasVerifiedReceipt is false and the flow
            // either offers old-app verification or lists products without purchase mode.
            buyCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AboutActivity activity = (AboutActivity)getZalbeRiaActivity();
                    activity.handleReceiptResult(null);
                }
            });

            // Payments details
            final LinearLayout linPassLayout = view.findViewById(R.id.fragment_supporter_passes_linear_layout);
            final View supporterPassesHeadingLayout = view.findViewById(R.id.fragment_supporter_passes_heading_layout);
            // Without passes, the heading, a tip and a value text are shown; product is null here
            // when the SKU lookup found nothing or threw.
            if (passes.isEmpty()) {
                supporterPassesHeadingLayout.setVisibility(View.VISIBLE);
                linPassLayout.setVisibility(View.GONE);

                // Tip text
                final TextView txtTip = view.findViewById(R.id.fragment_supporter_tip_text_view);
                txtTip.setVisibility(View.VISIBLE);
                txtTip.setText(AppUtils.fromHtml("Tip: You can earn Play Store credit with <a href=\"https://play.google.com/store/apps/details?id=com.google.android.apps.paidtasks\" style=\"color: #EEE64A19;\">Google Opinion Rewards</a>"));
                txtTip.setMovementMethod(LinkMovementMethod.getInstance());

                // Value text
                TextView txtValue = (TextView)view.findViewById(R.id.fragment_supporter_value_text_view);
                txtValue.setText(AppUtils.getSupporterPassValueText(getZalbeRiaActivity(), product));
            }
            else {
                supporterPassesHeadingLayout.setVisibility(View.GONE);
                linPassLayout.setVisibility(View.VISIBLE);

                // Payment text
                final DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                final StringBuilder sb = new StringBuilder();
                for (int i = 0; i < passes.size(); i++) {
                    final SupporterPass pass = passes.get(i);
                    final Platform platform = Platform.fromId(pass.getPlatform());
                    sb.append("<b>");
                    sb.append(platform.getName());
                    sb.append(":</b> Expires ");
                    sb.append(fmt.format(pass.getEndDate()));
                    if (i < passes.size() - 1) {
                        sb.append("<br><br>");
                    }
                }

                // Passes are still listed when the account failed validation, with a red warning
                // appended after them.
                if (!account.isValid()) {
                    sb.append("<br><br><b style=\"color: red;\">Failed to verify supporter passes</b>");
                }

                final TextView txtPasses = view.findViewById(R.id.fragment_supporter_passes_text_view);
                txtPasses.setText(AppUtils.fromHtml(sb.toString()));
            }

            final Button privacyPoliceButton = view.findViewById(R.id.fragment_supporter_privacy_button);
            privacyPoliceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    getZalbeRiaActivity().openUrl("https://website.example?tab=privacy");
                }
            });

            final Button faqButton = view.findViewById(R.id.fragment_supporter_faq_button);
            faqButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    getZalbeRiaActivity().openUrl("https://website.example?faq=supporterPass");
                }
            });

            // Sign out button
            final Button signOutButton = (Button) view.findViewById(R.id.fragment_supporter_sign_out_button);
            signOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AboutActivity activity = (AboutActivity)getZalbeRiaActivity();
                    activity.signOutGoogleAsync();
                }
            });

            // Re-sync account button
            final Button managePassesButton = (Button) view.findViewById(R.id.fragment_supporter_manage_passes_button);
            managePassesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A forced sync, whereas the automatic sync from onResume passes false.
                    setupViewAsync(true);
                }
            });

            // Purchase pass or not?
            if (getArguments().getBoolean("show-purchase", false) && !getZalbeRiaActivity().hasValidSupporterPass()) {
                getArguments().remove("show-purchase");
                AboutActivity activity = (AboutActivity)getZalbeRiaActivity();
                activity.handleReceiptResult(null);
            }
        }

        public void setupViewAsync(final boolean forceLoad) {
            // A signed-out user closes the activity instead of syncing; otherwise the account is
            // refreshed in the background and the view is bound when done.
            if (!AppUtils.isSignedIn(getZalbeRiaActivity())) {
                getZalbeRiaActivity().finish();
                return;
            }

            final LoadingDialogFragment dialog = LoadingDialogFragment.newInstance("Syncing Account...");
            final LoadingTask<Void, Void, Void> task = new LoadingTask<Void, Void, Void>(dialog) {
                private SignedUserAccount account;
                private SkuDetails product;

                @Override
                protected void onTaskComplete() {
                    showErrorIfFailed();
                    // bindAccount runs even after errors were shown, so the page still displays
                    // whatever account data is held locally.
                    bindAccount(account, product);
                }

                @Override
                protected Void doInBackground(final Void... voids) {
                    final ZalbeRiaActivity activity = getZalbeRiaActivity();
                    // The fragment can be detached by the time the background work starts; the
                    // task then does nothing and the fields stay null.
                    if (activity == null) {
                        // no activity bound
                        return null;
                    }

                    // Refresh account
                    try {
                        activity.refreshUserAccount(forceLoad);
                    } catch (final RosterException ex) {
                        getZalbeRiaApplication().logError(ex);
                        setFailed(true);
                        getErrors().addAll(ex.getEntries());
                    }

                    // Read after the refresh attempt, so when refresh threw this is the previously
                    // held account.
                    account = activity.getSignedUserAccount();

                    // Get product if the account has no supporter passes
                    final List<SupporterPass> passes = SupporterPassFilter.getSupporterPasses(account);
                    // Only accounts without passes need a price, so product stays null otherwise;
                    // bindAccount reads product only in its no-pass branch.
                    if (!passes.isEmpty()) {
                        return null;
                    }

                    try {
                        final List<SkuId> skuIds = new ArrayList<>();
                        // Only the regular yearly SKU is looked up here, and the first returned
                        // entry is used for the value text.
                        skuIds.add(SkuId.ANDROID_SUPPORTER_PASS_YEARLY_001);
                        final List<SkuDetails> products = activity.getSupporterPassUtils().getSkuDetails(skuIds);
                        if (!products.isEmpty()) {
                            product = products.get(0);
                        }
                    } catch (final RosterException ex) {
                        setFailed(true);
                        getErrors().addAll(ex.getEntries());
                    }

                    return null;
                }
            };
            dialog.setTask(task);
            // Uses the fragment's own manager, unlike the activity's dialogs, which use
            // getSupportFragmentManager.
            dialog.show(getFragmentManager(), "loading-dialog");
        }

        // Overridden Fragment methods
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_supporter, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Syncs on every resume; with the pager's resume-only-current behaviour that is each
            // time the supporter page becomes current.
            setupViewAsync(false);
        }
    }

    /**
     * Content of the product dialog built by loadProducts: one row per shown SKU with its title
     * and a price button that starts a purchase.
     */
    public static class ProductListView extends FrameLayout {
        private AlertDialog dialog;
        private AboutActivity owner;
        private List<SkuDetails> products;
        private boolean purchaseMode;

        public ProductListView(final AboutActivity owner, final AlertDialog dialog, final List<SkuDetails> products, final boolean purchaseMode) {
            super(owner);
            this.owner = owner;
            this.dialog = dialog;
            this.products = products;
            this.purchaseMode = purchaseMode;
            populateProducts();
        }

        private void populateProducts() {
            // Holding the old pass cancels the discount below, so the regular yearly product is
            // listed even in purchase mode.
            final boolean hasOldPass = owner.hasOldZalbeRiaProSupporterPass();

            // Inflate xml
            final LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.view_product_list, this, true);

            // Sort products, old yearly pass first, then add a row for each
            final LinearLayout linProductLayout = findViewById(R.id.view_product_list_product_linear_layout);
            // Sorts the caller's list in place: the old yearly product comes first, and the rest
            // follow SkuId declaration order.
            Collections.sort(products, new Comparator<SkuDetails>() {
                @Override
                public int compare(final SkuDetails sku1, final SkuDetails sku2) {
                    final SkuId id1 = SkuId.fromId(sku1.getSku());
                    final SkuId id2 = SkuId.fromId(sku2.getSku());
                    if (id1 == SkuId.ANDROID_SUPPORTER_PASS_YEARLY_OLD) {
                        return -1;
                    }
                    if (id2 == SkuId.ANDROID_SUPPORTER_PASS_YEARLY_OLD) {
                        return 1;
                    }
                    // Ordinal difference orders by declaration; ordinals 2 and 0 give 2, placing
                    // the second SKU first, and small ordinals cannot overflow.
                    return id1.ordinal() - id2.ordinal();
                }
            });
            for (final SkuDetails details : products) {
                // Shows exactly one yearly product: purchaseMode true with no old pass hides the
                // regular yearly SKU and keeps the old one, while purchaseMode false or an old
                // pass hides the old SKU. Other SKUs are always listed.
                if (purchaseMode && !hasOldPass && details.getSku().equals(SkuId.ANDROID_SUPPORTER_PASS_YEARLY_001.getId())) {
                    continue;
                }
                if ((!purchaseMode || hasOldPass) && details.getSku().equals(SkuId.ANDROID_SUPPORTER_PASS_YEARLY_OLD.getId())) {
                    continue;
                }

                // Inflated without attaching to this view, then added to the inner linear layout
                // so rows stack vertically.
                final View productView = layoutInflater.inflate(R.layout.list_product, this, false);
                linProductLayout.addView(productView);

                // Name
                final TextView txtProductName = productView.findViewById(R.id.list_product_name_text_view);
                txtProductName.setText(details.getTitle());

                // Button
                final Button buyButton = (Button)productView.findViewById(R.id.list_product_buy_button);
                buyButton.setText(details.getPrice());
                buyButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The dialog closes before the purchase is launched, so the list is gone
                        // whatever the purchase outcome.
                        dialog.dismiss();
                        owner.getSupporterPassUtils().launchPurchase(details);
                    }
                });
            }
        }
    }
}
