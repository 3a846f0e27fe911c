/*
 * Base list fragment: it inflates the list_view layout, calls the subclass's clear each time the
 * fragment stops, and gives the same access to the application, RosterEngine and DataSource as
 * ZalbeRiaFragment. invalidate and refresh act only on a BaseAdapter and do nothing for any other
 * adapter or none.
 */
package net.zalberia.mobile.rostereditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import androidx.fragment.app.ListFragment;

import app.catalogue.RosterEngine;
import app.datasource.DataSource;

public abstract class ZalbeRiaListFragment extends ListFragment {

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.list_view, viewGroup, false);
    }

    public abstract void clear();
    
    /**
     * clear runs after every stop, not only on removal, so a list that returns to the screen
     * starts from whatever clear left.
     */
    @Override
    public void onStop() {
        super.onStop();
        clear();
    }

    public ZalbeRiaActivity getZalbeRiaActivity() {
        return (ZalbeRiaActivity) getActivity();
    }

    public ZalbeRiaApplication getZalbeRiaApplication() {
        return ZalbeRiaApplication.getZalbeRiaApplication();
    }

    public RosterEngine getRosterManager() {
        ZalbeRiaApplication zalbeRiaApplication = getZalbeRiaApplication();
        if (zalbeRiaApplication == null) {
            return null;
        }
        return zalbeRiaApplication.getRosterManager();
    }

    /**
     * Returns null while the application singleton is not set; otherwise getDataSource may create
     * the source from the stored preference.
     */
    public DataSource getDataSource() {
        ZalbeRiaApplication zalbeRiaApplication = getZalbeRiaApplication();
        if (zalbeRiaApplication == null) {
            return null;
        }
        return zalbeRiaApplication.getDataSource();
    }

    /**
     * notifyDataSetInvalidated marks the data as no longer available, while refresh uses
     * notifyDataSetChanged to redraw rows from the current data.
     */
    public void invalidate() {
        ListAdapter listAdapter = getListAdapter();
        if (listAdapter instanceof BaseAdapter) {
            BaseAdapter baseAdapter = (BaseAdapter) listAdapter;
            baseAdapter.notifyDataSetInvalidated();
        }
    }

    public void refresh() {
        ListAdapter listAdapter = getListAdapter();
        if (listAdapter instanceof BaseAdapter) {
            BaseAdapter baseAdapter = (BaseAdapter) listAdapter;
            baseAdapter.notifyDataSetChanged();
        }
    }

}
