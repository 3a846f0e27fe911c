/*
 * Click handler for a repository source heading's options icon. It asks the adapter's fragment to
 * show the source popup menu anchored on the stored row, not on the view passed to onClick.
 */
package net.zalberia.mobile.rostereditor;

import android.view.View;

import app.ui.widget.ItemRowView;

import net.zalberia.model.config.RepositorySource;

class SourceClickListener implements View.OnClickListener
{
	final RepositoryListAdapter adapter;
	final ItemRowView anchor;
	final RepositorySource source;

	SourceClickListener(RepositoryListAdapter adapter, ItemRowView anchor, RepositorySource source)
	{
		this.adapter = adapter;
		this.anchor = anchor;
		this.source = source;
	}

	@Override
	public void onClick(View v)
	{
		adapter.fragment.showRepositorySourcePopupMenu(anchor, source);
	}
}
