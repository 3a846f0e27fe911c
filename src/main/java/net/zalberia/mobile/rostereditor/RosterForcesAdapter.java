/*
 * Lists the forces of the roster being edited by reading the fragment's forces list on every call,
 * so the fragment changes the rows by assigning a new list and refreshing. A null entry becomes a
 * blank spacer row. Every other entry becomes an item row with a delete icon, and each bind
 * attaches a new RosterForcesClickListener to that row.
 */
package net.zalberia.mobile.rostereditor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;

import util.AppUtils;

import app.ui.widget.ItemRowView;

import net.zalberia.model.roster.Force;

class RosterForcesAdapter extends BaseAdapter {

	final RosterForcesListFragment fragment;

	RosterForcesAdapter(RosterForcesListFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Rows are never selectable as list items; removing a force goes through the listener attached
	 * to each row view instead.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getCount() {
		return fragment.forces.size();
	}

	@Override
	public Object getItem(int position) {
		// Past the end of the list this returns null, the same as for the spacer entry that
		// refresh appends.
		if (position >= fragment.forces.size()) {
			return null;
		}
		return fragment.forces.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Type 0 is the null spacer and type 1 a force, so the list only hands back a recycled view of
	 * the same kind; that is what lets the spacer branch below return convertView unchanged.
	 */
	@Override public int getItemViewType(int position) {
		return getItem(position) == null ? 0 : 1;
	}

	@Override public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Force force = (Force) getItem(position);

		if (null == force) { // spacer for the floating action button
			if (null != convertView) {
				return convertView;
			}
			return AppUtils.inflateSpacerView(fragment.getLayoutInflater(), ItemRowView.RowSize.LARGE);
		}

		// set up view
		final ItemRowView view = convertView instanceof ItemRowView ? (ItemRowView) convertView : new ItemRowView(fragment.getZalbeRiaActivity());

		BaseEditRosterActivity activity = fragment.getEditRosterActivity();

		view.setContent(activity.getForceDepth(force), true, true, force.getCatalogueFullName(), force.getForceFullName(), null, new RosterForcesClickListener(this, activity, force), ContextCompat.getDrawable(activity, R.drawable.ic_delete_black_18dp));
		view.applyColourScheme(ItemRowView.ColourScheme.DEFAULT, false);

		return view;
	}
}
