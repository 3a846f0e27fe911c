/*
 * Click handler for a repository row's options icon. It asks the adapter's fragment to show the
 * repository popup menu anchored on the stored row, not on the view passed to onClick.
 */
package net.zalberia.mobile.rostereditor;

import android.view.View;

import app.ui.widget.ItemRowView;

import net.zalberia.model.config.Repository;

class RepositoryClickListener implements View.OnClickListener
{
	final RepositoryListAdapter adapter;
	final ItemRowView anchor;
	final Repository repository;

	RepositoryClickListener(RepositoryListAdapter adapter, ItemRowView anchor, Repository repository)
	{
		this.adapter = adapter;
		this.anchor = anchor;
		this.repository = repository;
	}

	@Override
	public void onClick(View v)
	{
		adapter.fragment.showRepositoryPopupMenu(anchor, repository);
	}
}
