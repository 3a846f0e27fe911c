/*
 * Shows the activity's rendered output in a zoomable WebView and routes options-menu items to the
 * activity's actions. In non-VIEW modes only the render-options and done items remain, and done
 * runs the single action that belongs to the mode. In VIEW mode the export, copy and print items
 * are available instead. The page is reloaded from the activity's output on every resume and
 * blanked on stop.
 */
package net.zalberia.mobile.rostereditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import actions.ListItemAction.ListItemMode;

import net.zalberia.engine.constants.RenderConstants;

import app.catalogue.RosterManager;
import app.roster.RosterTextUtils;

import util.AppUtils;

public class ViewRosterFragment extends ZalbeRiaFragment {

    /**
     * Created in onCreateView; onResume and onStop both use it without a null check.
     */
    private WebView webView;

    public static ViewRosterFragment newInstance() {
        return new ViewRosterFragment();
    }

    public ViewRosterActivity getViewRosterActivity() {
        return (ViewRosterActivity)getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.view_roster, menu);
        // Non-VIEW modes keep only the render-options and done items visible.
        if (getViewRosterActivity().getViewRosterType() != ListItemMode.VIEW) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem m = menu.getItem(i);
                if (m.getItemId() != R.id.action_renderoptions && m.getItemId() != R.id.done) {
                    m.setVisible(false);
                }
            }
            return;
        } else {
            menu.findItem(R.id.done).setVisible(false);
            MenuItem copyItem = menu.findItem(R.id.copy);

            // In VIEW mode, done is hidden, and copy is hidden as well when the current output
            // format is HTML.
            if (getViewRosterActivity().getRenderSettings().getOutputFormatOptions() == RenderConstants.OutputFormatOptions.HTML)
                copyItem.setVisible(false);
            else
                copyItem.setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_viewroster, container, false);

        webView = (WebView)view.findViewById(R.id.webOutput);
        AppUtils.configureWebView(webView);

        // Zoom controls, overview mode and a wide viewport let a wide roster fit the screen at
        // first and still be zoomed into.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_renderoptions) {
            getViewRosterActivity().showViewOptionsFragment();
            return true;
        } else if (id == R.id.done) {
            ListItemMode viewRosterType = getViewRosterActivity().getViewRosterType();

            // SHARE has its own if statement, and it matches none of the branches below, so each
            // mode runs at most one action; VIEW runs none.
            if (viewRosterType == ListItemMode.SHARE)
                getViewRosterActivity().shareText();

            if (viewRosterType == ListItemMode.SHARE_FILE) {
                getViewRosterActivity().shareFile();
            } else if (viewRosterType == ListItemMode.COPY) {
                getViewRosterActivity().copy();
            } else if (viewRosterType == ListItemMode.PRINT) {
                getViewRosterActivity().print();
            }

            return true;
        } else if (id == R.id.export_pdf) {
            // HTML output is exported as a file, while every other format is shared as text.
            if (getViewRosterActivity().getRenderSettings().getOutputFormatOptions() == RenderConstants.OutputFormatOptions.HTML) {
                getViewRosterActivity().shareFile();
            } else {
                getViewRosterActivity().shareText();
            }

            return true;
        } else if (id == R.id.copy) {
            getViewRosterActivity().copy();
            return true;
        } else if (id == R.id.print) {
            getViewRosterActivity().print();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        RosterManager rosterManager = getRosterManager();

        if (!rosterManager.isLoaded()) {
            return;
        }

        ListItemMode viewRosterType = getViewRosterActivity().getViewRosterType();

        // The mode is null when the activity could not read it because no roster was loaded.
        if (viewRosterType == null)
            return;

        getZalbeRiaActivity().setupActionBar(viewRosterType.getName(), true);

        String output = getViewRosterActivity().getOutput();

        // If nothing has been rendered yet, whatever page the WebView already holds is left in
        // place.
        if (RosterTextUtils.isEmpty(output)) {
            return;
        }

        webView.loadDataWithBaseURL("file:///android_res/drawable/", output, "text/html", "utf-8", null);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Blanking the page drops the rendered roster while the fragment is stopped; the next
        // onResume loads it again from the activity's output.
        webView.loadUrl("about:blank");
    }
}
