/*
 * Turns each entry of the fragment's items list into a row. Null becomes a spacer or end padding,
 * a String a URL row with a delete icon, a RepositorySource a heading row, and a Repository a row
 * with its version and last-update text. Each row's icon listener is one of the small listener
 * classes, which call back into the fragment or the activity.
 */
package net.zalberia.mobile.rostereditor;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;

import util.AppUtils;
import app.ui.widget.ItemRowView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.zalberia.model.config.Repository;
import net.zalberia.model.config.RepositorySource;

import app.roster.RosterTextUtils;

class RepositoryListAdapter extends BaseAdapter
{
	final RepositoriesListFragment fragment;

	/**
	 * Pattern for repository last-updated timestamps: date and time with milliseconds and a
	 * numeric zone offset. Parsed values are shown in the default date-time format.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	RepositoryListAdapter(RepositoriesListFragment fragment)
	{
		this.fragment = fragment;
	}

	/**
	 * No row is selectable as a list item; interaction goes only through the listener set on each
	 * row.
	 */
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return false;
	}

	@Override
	public int getCount()
	{
		return fragment.items.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Positions past the end give null, which the other methods treat like a gap row.
		return position < fragment.items.size() ? fragment.items.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		Object item = getItem(position);
		// Type 0 is for null gap rows and type 1 for ItemRowView rows, matching the count of 2
		// below, so recycled views come back by kind.
		return (item == null) ? 0 : 1;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Object item = getItem(position);
		if (item == null)
		{
			// Null items are gaps between sections; the last one pads the end of the list
			return (position == (getCount() - 1)) ? AppUtils.createEmptyRow(fragment.getLayoutInflater(), ItemRowView.RowSize.LARGE) : AppUtils.createSpacer(fragment.getLayoutInflater(), 16);
		}
		else
		{
			ItemRowView itemRow;
			// Only an ItemRowView is reused; any other recycled view is replaced with a new row.
			if (convertView instanceof ItemRowView)
			{
				itemRow = (ItemRowView)convertView;
			}
			else
			{
				itemRow = new ItemRowView(fragment.getZalbeRiaActivity());
			}

			ItemRowView.ColourScheme colourScheme = ItemRowView.ColourScheme.DEFAULT;
			String heading = null;
			String subHeading = null;
			String extra = null;
			View.OnClickListener clickListener = null;
			Drawable drawable;
			boolean isClickable = true;

			ManageDataFilesActivity activity = fragment.getManageDataFilesActivity();
			if (item instanceof String)
			{
				String url = (String) item;
				heading = url;
				clickListener = new DeleteUrlListener(this, activity, url);
				drawable = ContextCompat.getDrawable(activity, R.drawable.ic_cross_white_24dp);
				colourScheme = ItemRowView.ColourScheme.DEFAULT;
				// URL rows pass isClickable as false to setContent, unlike source and repository
				// rows.
				isClickable = false;
			}
			else if (item instanceof RepositorySource)
			{
				RepositorySource source = (RepositorySource) item;
				heading = source.getName();
				subHeading = source.getDescription();
				clickListener = new SourceClickListener(this, itemRow, source);
				drawable = ContextCompat.getDrawable(activity, R.drawable.ic_options_white_24dp);
				colourScheme = ItemRowView.ColourScheme.HEADING_3;
			}
			else if (item instanceof Repository)
			{
				Repository repo = (Repository) item;
				heading = repo.getDescription() + ' ' + repo.getVersion();
				String lastUpdated = null;
				try
				{
					// A timestamp that fails to parse leaves lastUpdated null.
					lastUpdated = DateFormat.getDateTimeInstance().format(dateFormat.parse(repo.getLastUpdated()));
				}
				catch (ParseException pe)
				{
				}
				// A parsed time gives "<time>: <description>", while a null or empty time gives
				// the description alone.
				subHeading = RosterTextUtils.isEmpty(lastUpdated) ? repo.getLastUpdateDescription() : (lastUpdated + ": " + repo.getLastUpdateDescription());
				clickListener = new RepositoryClickListener(this, itemRow, repo);
				drawable = ContextCompat.getDrawable(activity, R.drawable.ic_options_white_24dp);
			}
			else
			{
				// Only null, String, RepositorySource and Repository may appear in items.
				throw new IllegalArgumentException();
			}
			
			itemRow.setContent(0, true, isClickable, heading, subHeading, extra, clickListener, drawable);
			// The colour scheme is reapplied on every bind because a recycled row may have shown
			// another kind of item.
			itemRow.applyColourScheme(colourScheme, false);
			
			return itemRow;
		}
	}
}
