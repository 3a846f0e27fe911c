/*
 * Handles the repository popup menu: download only this repository, open its community or bug
 * report page, or confirm removal. Removal goes through RemoveConfirmListener, which reads the
 * fragment and repository stored here. Every item, matched or not, is reported as handled.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Collections;

import net.zalberia.model.config.Repository;

import app.roster.RosterTextUtils;

class RepositoryMenuListener implements PopupMenu.OnMenuItemClickListener
{
	final RepositoriesListFragment fragment;
	final Repository repository;

	RepositoryMenuListener(RepositoriesListFragment fragment, Repository repository)
	{
		this.fragment = fragment;
		this.repository = repository;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		int itemId = item.getItemId();
		ZalbeRiaActivity activity = fragment.getZalbeRiaActivity();
		if (itemId == R.id.menu_download)
		{
			// A one-element list limits the download to this repository; an empty list is passed
			// as the second collection.
			activity.downloadRepositories(Collections.singletonList(repository), new ArrayList<String>(), false);
		}
		else if (itemId == R.id.menu_community)
		{
			activity.openUrl(repository.getCommunityUrl());
		}
		else if (itemId == R.id.menu_repository_report)
		{
			String reportUrl = repository.getReportBugUrl();
			// The report URL is preferred; when it is null or empty, the bug tracker URL is opened
			// instead.
			activity.openUrl(RosterTextUtils.isEmpty(reportUrl) ? repository.getBugTrackerUrl() : reportUrl);
		}
		else if (itemId == R.id.menu_repository_remove)
		{
			new AlertDialog.Builder(fragment.getZalbeRiaActivity())
				.setMessage("Are you sure you want remove " + repository.getName() + " and all it's data?")
				.setPositiveButton("Yes", new RemoveConfirmListener(this))
				.setNegativeButton("No", null)
				.show();
		}
		return true;
	}
}
