/*
 * Shows, in a WebView, the readme of the game system or of a catalogue used by the current roster,
 * picked with a spinner. onResume rebuilds the entry list, with the game system first and then one
 * catalogue per force, and installs a new spinner adapter over it. The selection callback, set
 * once in onViewCreated, passes the entry at the selected index to loadReadme. loadReadme builds
 * combined HTML for that entry and the catalogues it links to, splices it into a raw-resource
 * template, and sends link taps to the activity's URL opener instead of the WebView. The hosting
 * activity must be a BaseEditRosterActivity, because both paths cast to it.
 */
package net.zalberia.mobile.rostereditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalberia.model.data.BaseRootEntry;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.roster.Force;

import app.datafile.DataFileIo;
import util.AppUtils;
import app.roster.RosterException;
import app.roster.RosterManager;
import app.roster.RosterTextUtils;

public class ReadmeFragment extends ZalbeRiaFragment
{
	/**
	 * The selection listener reads this list by spinner position, so its order must match the
	 * adapter built from it in onResume.
	 */
	private List<BaseRootEntry> entries = new ArrayList<>();
	
	/**
	 * Needs the fragment's view to exist, since it looks up the WebView there. A fresh
	 * WebViewClient is installed on every call.
	 */
	private void loadReadme(BaseRootEntry entry)
	{
		WebView readmeWebView = getView().findViewById(R.id.readme_webview);
		AppUtils.configureWebView(readmeWebView);
		
		readmeWebView.setWebViewClient(new WebViewClient()
		{
			private void openLink(WebView view, String url)
			{
				getZalbeRiaActivity().openUrl(url);
			}
			
			// Both overloads are overridden so that links are intercepted through the older String
			// callback and the newer request callback. Returning true stops the WebView from
			// navigating itself.
			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				openLink(view, url);
				return true;
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				openLink(view, request.getUrl().toString());
				return true;
			}
		});
		
		try
		{
			RosterManager rosterManager = getEditRosterActivity().getRosterForceManager();
			// Only a Catalogue can link other catalogues. For the game system, an empty map is
			// used, so the combined HTML gets no extra catalogues.
			Map<String,Catalogue> usedCatalogues = (entry instanceof Catalogue) ? RosterManager.findLinkedCatalogues((Catalogue) entry, rosterManager.getCatalogues()) : new HashMap<String,Catalogue>();
			String html = RosterTextUtils.buildCombinedHtml(entry, usedCatalogues.values());
			InputStream in = getActivity().getResources().openRawResource(R.raw.zalberia);
			String zalberiaHtml = DataFileIo.readText(in);
			// The placeholder token in the template is replaced by the generated HTML. The
			// drawable base URL lets relative references in the template resolve to app drawables.
			readmeWebView.loadDataWithBaseURL("file:///android_res/drawable/", zalberiaHtml.replace("###README_CONTENT###", html), "text/html", "utf-8", null);
		}
		catch (IOException e)
		{
			// Failures are only logged, so the WebView keeps whatever it showed before.
			getZalbeRiaApplication().logError(e);
		}
		catch (RosterException e)
		{
			getZalbeRiaApplication().logError(e);
		}
	}
	
	public static ReadmeFragment newInstance()
	{
		return new ReadmeFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu would not be called and the Done item would not
		// appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.readme, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		Spinner catalogueSpinner = view.findViewById(R.id.readme_spinner);
		catalogueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes entries, the same list the current adapter was built from in
				// onResume.
				loadReadme(entries.get(position));
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.edit_roster_readme, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	public BaseEditRosterActivity getEditRosterActivity()
	{
		return (BaseEditRosterActivity) getActivity();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the Done item is handled here. Returning false lets other handlers process the
		// remaining items.
		int i = item.getItemId();
		if (i == R.id.readme_done)
		{
			getEditRosterActivity().done();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		ActionBar actionBar = getZalbeRiaActivity().getSupportActionBar();
		if (actionBar != null)
		{
			// The same fragment serves both creating and editing, so the title depends on the host
			// activity type.
			if (getZalbeRiaActivity() instanceof NewRosterActivity)
			{
				actionBar.setTitle("Create Roster");
			}
			else
			{
				actionBar.setTitle("Edit Roster");
			}
		}
		
		getEditRosterActivity().showTabStrip(BaseEditRosterActivity.Tab.README_TAB);
		
		RosterManager rosterManager = getEditRosterActivity().getRosterForceManager();
		Map<String,Catalogue> catalogues = rosterManager.getCatalogues();
		// Refilled on each resume so the spinner reflects the roster's current forces. The game
		// system is always position 0.
		entries.clear();
		entries.add(rosterManager.getGameSystem());
		List<Force> forces = rosterManager.getAllForces();
		for (Force force : forces)
		{
			// One entry per force, so two forces from the same catalogue list that catalogue
			// twice.
			entries.add(catalogues.get(force.getCatalogueId()));
		}
		
		Spinner catalogueSpinner = getView().findViewById(R.id.readme_spinner);
		// Each resume installs a new adapter over the refilled list, replacing the previous one.
		AppUtils.SpinnerAdapter adapter = new AppUtils.SpinnerAdapter(getActivity(), entries, true);
		catalogueSpinner.setAdapter(adapter);
	}
}
