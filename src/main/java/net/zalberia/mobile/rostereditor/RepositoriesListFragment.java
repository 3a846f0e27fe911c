/*
 * Lists the repository sources, their repositories and the data index URLs from the data source's
 * configuration, and carries the Manage Data options menu. refresh flattens the configuration into
 * the shared items list, which RepositoryListAdapter reads by position. Each non-empty source is
 * followed by its repositories; then, if any URLs exist, a null gap and the sorted URLs; and
 * finally a trailing null. Row taps come back through showRepositoryPopupMenu and
 * showRepositorySourcePopupMenu. Removal runs as a background loading task that refreshes the list
 * only on success. The host activity must be a ManageDataFilesActivity, because most actions cast
 * to it.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.dropbox.core.android.Auth;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.zalberia.model.config.Repository;
import net.zalberia.model.config.RepositorySource;

import util.AppUtils;
import app.ui.widget.ItemRowView;
import app.roster.ErrorEntry;
import app.roster.RosterException;
import app.datasource.DataSource;
import app.settings.ConfigurationManager;

public class RepositoriesListFragment extends ZalbeRiaListFragment
{
	/**
	 * Flattened rows for RepositoryListAdapter: RepositorySource headings, Repository rows, String
	 * URLs and null gaps. Every rebuild assigns a new list instead of changing the old one.
	 */
	List<Object> items;
	
	/**
	 * Runs from onViewCreated, so the adapter exists before onStart's refresh fills items.
	 */
	private void initAdapter()
	{
		items = new ArrayList<Object>();
		setListAdapter(new RepositoryListAdapter(this));
	}
	
	public static RepositoriesListFragment newInstance()
	{
		return new RepositoriesListFragment();
	}
	
	@Override
	public void clear()
	{
		// Empties the rows and redraws through the base refresh, skipping this class's rebuild
		// from configuration.
		items = new ArrayList<Object>();
		super.refresh();
	}
	
	public ManageDataFilesActivity getManageDataFilesActivity()
	{
		return (ManageDataFilesActivity)getActivity();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.repositories_list, container, false);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		FloatingActionButton fab = view.findViewById(R.id.repositories_add_repository);
		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The add button hands over to the activity's repository source screen; nothing is
				// added here.
				getManageDataFilesActivity().showRepositorySourceFragment();
			}
		});
		
		initAdapter();
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.manage_data, menu);
		
		MenuItem connectToDropboxMenuItem = menu.findItem(R.id.menu_dropbox_connect);
		MenuItem syncWithDropboxMenuItem = menu.findItem(R.id.menu_dropbox_sync);
		MenuItem disconnectFromDropboxMenuItem = menu.findItem(R.id.menu_dropbox_disconnect);
		// The data source is only consulted while an activity is attached; otherwise the menu
		// shows the not-connected state. Either connect is visible, or sync and disconnect are,
		// depending on whether the data source is the Dropbox type.
		if (getZalbeRiaActivity() != null && getDataSource().getType() == DataSource.DataSourceType.DROPBOX)
		{
			connectToDropboxMenuItem.setVisible(false);
			syncWithDropboxMenuItem.setVisible(true);
			disconnectFromDropboxMenuItem.setVisible(true);
		}
		else
		{
			connectToDropboxMenuItem.setVisible(true);
			syncWithDropboxMenuItem.setVisible(false);
			disconnectFromDropboxMenuItem.setVisible(false);
		}

		super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Rebuilding the rows on every start picks up configuration changes made while the
		// fragment was stopped.
		getZalbeRiaActivity().setupActionBar("Manage Data", true);
		refresh();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		// Destructive and connection-changing items ask for confirmation and return true.
		// Download, import, help, sync and legacy import act at once and fall through to the
		// superclass result.
		int i = item.getItemId();
		
		final ManageDataFilesActivity activity = getManageDataFilesActivity();
		if (i == R.id.menu_manage_data_files_delete_data)
		{
    		new AlertDialog.Builder(activity)
				.setMessage("This will delete all your data files. You will need to download them again before you can create rosters. Are you sure you want to continue?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The first flag selects data files and the second selects rosters,
						// matching the two delete items: true,false here and false,true below.
						activity.deleteDataFilesAsync(true, false);
					}
				})
				.setNegativeButton("No", null)
				.show();
    		
    		return true;
		}
		else if (i == R.id.menu_manage_data_files_delete_rosters)
		{
    		new AlertDialog.Builder(activity)
				.setMessage("This will delete all your rosters. Are you sure you want to continue?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						activity.deleteDataFilesAsync(false, true);
					}
				})
				.setNegativeButton("No", null)
				.show();
    		
    		return true;
		}
		else if (i == R.id.menu_download)
		{
			activity.updateDataFiles(false);
		}
		else if (i == R.id.menu_manage_data_files_import)
		{
			activity.showAddUriDialog();
		}
		else if (i == R.id.menu_manage_data_files_help_download)
		{
			activity.openUrl("https://www.google.com/search?q=rosterdata+-roster-app.example");
		}
		else if (i == R.id.menu_dropbox_connect)
		{
			// If either package is installed, connecting is refused with an explanation, and the
			// OAuth flow is never started.
			boolean isLegacyInstalled = AppUtils.isPackageInstalled(activity, "net.zalberia.rostereditor") ||
				AppUtils.isPackageInstalled(activity, "net.zalberia.rostereditorpro");
			if (isLegacyInstalled)
			{
				new AlertDialog.Builder(activity)
					.setMessage("You cannot connect to Dropbox while you have an older version of ZalbeRia installed. Uninstall the old version and try again.")
					.setPositiveButton("OK", null)
					.show();
				
				return true;
			}
	
    		new AlertDialog.Builder(activity)
				.setMessage("Connecting to Dropbox allows you to share your data files and rosters between your mobile devices and computers.\n\nZalbeRia will upload your data files and rosters to Dropbox so make sure you have a good internet connection before you start.\n\nDo you want to connect to Dropbox now?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Starts the Dropbox OAuth2 sign-in from the activity.
						Auth.startOAuth2Authentication(activity, "YOUR_DROPBOX_APP_KEY");
					}
				})
				.setNegativeButton("No", null)
				.show();
				
			return true;
		}
		else if (i == R.id.menu_dropbox_disconnect)
		{
    		new AlertDialog.Builder(activity)
				.setMessage("ZalbeRia will download your data files and rosters from Dropbox before disconnecting, so make sure you have a good internet connection before you start.\n\nDo you want to disconnect from Dropbox now?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						activity.disconnectDataSourceAsync();
					}
				})
				.setNegativeButton("No", null)
				.show();
			
			return true;
		}
		else if (i == R.id.menu_dropbox_sync)
		{
			// Forced: a sync the user asks for runs even within the back-off of the last sync (such
			// as the one on connecting, which fetches no data files).
			activity.syncDataSource(true);
		}
		else if (i == R.id.menu_manage_data_files_import_legacy)
		{
			activity.showImportDataFromLegacyDocumentsActivity();
		}
		
    	return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void refresh()
	{
		DataSource dataSource = getDataSource();
		// With no loaded configuration, the list is emptied without the trailing padding null, and
		// invalidate runs instead of the base refresh.
		if (!dataSource.isConfigLoaded())
		{
			items = new ArrayList<Object>();
			invalidate();
			return;
		}
		
		ConfigurationManager configManager = dataSource.getRepositoryConfig();
		
		items = new ArrayList<Object>();
		List<RepositorySource> sources = configManager.getRepositorySources();
		// The default repository source comes first, the others by name
		Collections.sort(sources, new Comparator<RepositorySource>()
		{
			@Override
			public int compare(RepositorySource source1, RepositorySource source2)
			{
				// A source with the default index URL compares as smaller on either side, so it
				// sorts first. For example, sources named B, A and the default one end up as
				// default, A, B.
				if (source1.getRepositorySourceUrl().equals("https://data-index.example/repos"))
				{
					return -1;
				}
				else if (source2.getRepositorySourceUrl().equals("https://data-index.example/repos"))
				{
					return 1;
				}
				else
				{
					return source1.getName().compareTo(source2.getName());
				}
			}
		});
		for (RepositorySource source : sources)
		{
			List<Repository> repos = source.getRepositories();
			// Sources with no repositories get no heading row, so a heading is never left without
			// rows under it.
			if (repos.isEmpty())
			{
				continue;
			}
			
			// Add source name
			items.add(source);
			
			// Add repositories
			Collections.sort(repos, new Comparator<Repository>()
			{
				@Override
				public int compare(Repository repo1, Repository repo2)
				{
					// Punctuation is stripped before comparing, so "[Foo]" sorts as "Foo". The
					// comparison is case-sensitive.
					return repo1.getDescription().replaceAll("\\p{P}", "").compareTo(repo2.getDescription().replaceAll("\\p{P}", ""));
				}
			});
			items.addAll(repos);
		}
		
		List<String> urls = configManager.getDataIndexUrls();
		if (!urls.isEmpty())
		{
			Collections.sort(urls);
			
			// This null becomes a spacer row in the adapter, separating the URLs from the
			// repositories.
			items.add(null);
			items.addAll(urls);
		}
		// The trailing null is always the last row, which the adapter renders as large empty
		// padding rather than a spacer.
		items.add(null);
		super.refresh();
	}
	
	/**
	 * Does nothing when the data source is unavailable. Otherwise, in the background, it removes
	 * the repository from the data source and then from the configuration, and saves everything.
	 */
	public void removeRepositoryAsync(final Repository repository)
	{
		if (!getZalbeRiaActivity().isDataSourceAvailable())
		{
			return;
		}
		
		ZalbeRiaActivity.LoadingDialogFragment loadingDialog = ZalbeRiaActivity.LoadingDialogFragment.newInstance("Removing repository...");
		ZalbeRiaActivity.LoadingTask<Void,Void,Void> task = new ZalbeRiaActivity.LoadingTask<Void,Void,Void>(loadingDialog)
		{
			@Override
			protected void onTaskComplete()
			{
				// On failure, the collected errors are shown and the list keeps its old rows.
				if (showErrorIfFailed())
				{
					return;
				}
				RepositoriesListFragment.this.refresh();
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				DataSource dataSource = RepositoriesListFragment.this.getDataSource();
				try
				{
					dataSource.removeRepository(repository);
					ConfigurationManager configManager = dataSource.getRepositoryConfig();
					configManager.removeRepository(repository);
					dataSource.saveAll();
				}
				catch (RosterException e)
				{
					// A RosterException contributes its own error entries; any other exception is
					// wrapped in a single ErrorEntry.
					RepositoriesListFragment.this.getZalbeRiaApplication().logError(e);
					setFailed(true);
					getErrors().addAll(e.getEntries());
				}
				catch (Exception e)
				{
					RepositoriesListFragment.this.getZalbeRiaApplication().logError(e);
					setFailed(true);
					getErrors().add(new ErrorEntry(e));
				}
				return null;
			}
		};
		// The task is attached before the dialog is shown. Nothing here executes it directly, so
		// starting it is left to the loading dialog.
		loadingDialog.setTask(task);
		loadingDialog.show(getZalbeRiaActivity().getSupportFragmentManager(), "loading-dialog");
	}
	
	/**
	 * A null repository shows nothing. With an ItemRowView anchor, the popup is right-aligned.
	 * Item clicks go to a RepositoryMenuListener holding this fragment and the repository.
	 */
	public void showRepositoryPopupMenu(View anchor, final Repository repository)
	{
		if (repository == null)
		{
			return;
		}
		
		PopupMenu popupMenu;
		if (anchor instanceof ItemRowView)
		{
			popupMenu = new PopupMenu(getContext(), anchor, Gravity.RIGHT);
		}
		else
		{
			popupMenu = new PopupMenu(getContext(), anchor);
		}
		final Menu menu = popupMenu.getMenu();
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.options_popup_menu_repository, menu);
		popupMenu.setOnMenuItemClickListener(new RepositoryMenuListener(this, repository));
		popupMenu.show();
	}
	
	/**
	 * Same anchoring rules as the repository popup. The links open through the activity's URL
	 * opener.
	 */
	public void showRepositorySourcePopupMenu(View anchor, final RepositorySource source)
	{
		if (source == null)
		{
			return;
		}
		
		PopupMenu popupMenu;
		if (anchor instanceof ItemRowView)
		{
			popupMenu = new PopupMenu(getContext(), anchor, Gravity.RIGHT);
		}
		else
		{
			popupMenu = new PopupMenu(getContext(), anchor);
		}
		final Menu menu = popupMenu.getMenu();
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.options_popup_menu_repository_source, menu);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				int itemId = item.getItemId();
				ZalbeRiaActivity activity = getZalbeRiaActivity();
				if (itemId == R.id.menu_repository_source_website)
				{
					activity.openUrl(source.getWebsiteUrl());
				}
				else if (itemId == R.id.menu_community)
				{
					activity.openUrl(source.getCommunityUrl());
				}
				else if (itemId == R.id.menu_repository_source_facebook)
				{
					activity.openUrl(source.getFacebookUrl());
				}
				else if (itemId == R.id.menu_repository_source_twitter)
				{
					activity.openUrl(source.getTwitterUrl());
				}
				// Every item, including unmatched ones, is reported as handled.
				return true;
			}
		});
		popupMenu.show();
	}
}
