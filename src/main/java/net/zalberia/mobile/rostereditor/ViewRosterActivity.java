/*
 * Renders the loaded roster in a background task, using a mode read from the launching intent or
 * from saved state, and shows the result in a fragment. From there the result can be copied,
 * shared as text or as a file, or printed. onCreate restores the parent selection and the mode.
 * onResumeFragments re-renders on every resume: it pops the old fragment, runs the task behind a
 * loading dialog, and shows ViewRosterFragment when the task succeeds. The output and
 * renderSettings fields are written by that task and read by the fragment and by the action
 * methods. Printing loads the HTML into an offscreen WebView and starts the print job once the
 * page has finished loading.
 */
package net.zalberia.mobile.rostereditor;

import android.content.Context;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.zalberia.engine.constants.RenderConstants;
import net.zalberia.model.render.RenderSettings;
import net.zalberia.model.roster.Selection;

import app.catalogue.RosterManager;
import app.roster.ErrorEntry;
import app.roster.RosterTextUtils;

import util.AppUtils;
import display.ViewRenderSettings;

import app.settings2.AppConstants;

import actions.ListItemAction.ListItemMode;

public class ViewRosterActivity extends ZalbeRiaActivity {
    /**
     * Text produced by the most recent render; it is null until the first render completes, and
     * the fragment reads it through getOutput.
     */
    private String output;
    /**
     * Replaced on each render according to viewRosterType; it is null until the first render has
     * run.
     */
    private RenderSettings renderSettings;
    /**
     * Stays null when the saved id is AppConstants.NULL_ID; otherwise it is looked up from the
     * roster manager in onCreate.
     */
    private Selection parentSelection;

    /**
     * Checked in onResumeFragments so that a non-VIEW screen closes once the print system has
     * taken the job.
     */
    private PrintJob printJob;

    private WebView printWebView;

    /**
     * Mode parsed from "view-type-id"; it chooses the render preset and decides whether the action
     * methods finish the activity.
     */
    private ListItemMode viewRosterType;

    private void showRosterFragment() {
        showFragment(ViewRosterFragment.newInstance(), "view-roster");
    }

    /**
     * In VIEW mode the screen stays open after copying; any other mode, including null, ends the
     * activity.
     */
    public void copy() {
        copyRosterText(renderSettings, parentSelection);

        if (viewRosterType != ListItemMode.VIEW) {
            finish();
        }
    }

    /**
     * Called from the offscreen WebView's onPageFinished. The job name is the roster name followed
     * by the format name in brackets, e.g. "Army (HTML)", and A4 is the only media size requested.
     */
    public void doPrint(WebView webView) {
        if (isFinishing()) {
            return;
        }

        PrintManager printManager = (PrintManager)getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(getRosterManager().getRoster().getName() + " (" + renderSettings.getOutputFormatOptions().getName() + ")");

        PrintAttributes pa = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();

        printJob = printManager.print(getRosterManager().getRoster().getName() + " (" + renderSettings.getOutputFormatOptions().getName() + ")", printAdapter, pa);
    }

    public String getOutput() {
        return output;
    }

    public RenderSettings getRenderSettings() {
        return renderSettings;
    }

    public ListItemMode getViewRosterType() {
        return viewRosterType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When restoreSavedRoster reports true, creation stops here without setting a layout or a
        // mode.
        if (restoreSavedRoster(savedInstanceState)) {
            return;
        }

        setupLayout(R.layout.activity_viewroster);

        RosterManager rosterManager = getRosterManager();

        // If no roster is loaded, viewRosterType stays null, and onResumeFragments then sends the
        // user back to open a roster.
        if (!rosterManager.isLoaded()) {
            return;
        }

        // On a fresh start the intent extras are read with the same keys that onSaveInstanceState
        // writes.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        String parentId = savedInstanceState.getString("view-parent-id");

        // Restore the parent
        if (!AppConstants.NULL_ID.equals(parentId)) {
            if (rosterManager.isLoaded()) {
                parentSelection = rosterManager.getSelection(parentId);
            }
        }

        String eventTypeId = savedInstanceState.getString("view-type-id");
        // The mode is saved only when it is non-null, so this id may be absent after a restore
        // from a state where no roster was loaded.
        viewRosterType = ListItemMode.fromId(eventTypeId);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        RosterManager rosterManager = getRosterManager();

        if (!rosterManager.isLoaded()) {
            returnToOpenRoster();
            return;
        }

        // Close once the print job has been handed to the print system
        if (viewRosterType != ListItemMode.VIEW && printJob != null && (printJob.isStarted() || printJob.isCompleted() || printJob.isQueued())) {
            finish();
        }

        // Re-rendering on each resume means the output reflects the current settings after
        // returning from another screen.
        renderRosterAsync();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // viewRosterType is null when onCreate returned before reading it.
        if (viewRosterType != null) {
            outState.putString("view-type-id", viewRosterType.getId());
        }

        // NULL_ID marks "no parent", and onCreate relies on it to leave parentSelection null.
        if (parentSelection == null) {
            outState.putString("view-parent-id", AppConstants.NULL_ID);
        } else {
            outState.putString("view-parent-id", parentSelection.getId());
        }
    }

    public void print() {
        WebView webView = new WebView(this);
        printWebView = webView;
        AppUtils.configureWebView(webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                doPrint(view);
            }
        });

        // Renders fresh text with the four-argument form of getRosterOutput instead of reusing
        // output.
        String text = getRosterOutput(renderSettings, parentSelection, true, true);

        // With empty text no page is loaded, so onPageFinished never fires and no print job is
        // created.
        if (RosterTextUtils.isEmpty(text)) {
            return;
        }

        // The drawable base URL lets relative resource references in the HTML resolve to app
        // drawables.
        webView.loadDataWithBaseURL("file:///android_res/drawable/", text, "text/html", "utf-8", null);
    }

    public void renderRosterAsync() {
        if (!getRosterManager().isLoaded())
            return;

        // Removes the previous fragment so stale output is not shown while the new render runs.
        popFragment("view-roster");

        final LoadingDialogFragment loader = LoadingDialogFragment.newInstance("Rendering roster...");
        loader.setTask(new LoadingTask<Void, Void, Void>(loader) {

            @Override
            protected void onTaskComplete() {
                if (showErrorIfFailed()) {
                    return;
                }

                showRosterFragment();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // VIEW uses ViewRenderSettings, and SHARE and COPY use the share preset.
                    // PRINT, SHARE_FILE and any other value, null included, use the HTML document
                    // preset.
                    if (viewRosterType == ListItemMode.VIEW) {
                        renderSettings = new ViewRenderSettings(ViewRosterActivity.this);
                    } else if (viewRosterType == ListItemMode.SHARE || viewRosterType == ListItemMode.COPY) {
                        renderSettings = RenderConstants.RosterRenderPreset.SHARE_DEFAULT.getRenderSettings();
                    } else if (viewRosterType == ListItemMode.PRINT || viewRosterType == ListItemMode.SHARE_FILE) {
                        renderSettings = RenderConstants.RosterRenderPreset.HTML_DOCUMENT.getRenderSettings();
                    } else {
                        renderSettings = RenderConstants.RosterRenderPreset.HTML_DOCUMENT.getRenderSettings();
                    }

                    // Runs on the background thread; output is read later on the main thread when
                    // onTaskComplete shows the fragment.
                    output = getRosterOutput(renderSettings, parentSelection, true);
                } catch (Exception e) {
                    // The error is logged, the task is marked failed and the error is recorded, so
                    // showErrorIfFailed in onTaskComplete reports it instead of showing the
                    // fragment.
                    getZalbeRiaApplication().logError(e);
                    setFailed(true);
                    getErrors().add(new ErrorEntry(e));
                }

                return null;
            }
        });

        loader.show(getSupportFragmentManager(), "loading-dialog");
    }

    public void shareFile() {
        // Follows the same rule as copy: the activity finishes in every mode except VIEW.
        shareRosterTextFile(renderSettings, parentSelection);

        if (viewRosterType != ListItemMode.VIEW) {
            finish();
        }
    }

    public void shareText() {
        shareRosterText(renderSettings, parentSelection);

        if (viewRosterType != ListItemMode.VIEW) {
            finish();
        }
    }

    /**
     * Opened from the fragment's render-options menu item.
     */
    public void showViewOptionsFragment() {
        showFragment(ViewOptionsFragment.newInstance(), "view-options");
    }
}
