/*
 * Base fragment that gives subclasses the hosting ZalbeRiaActivity, the application singleton and
 * its shared RosterEngine. Each time the options menu is prepared, it also ticks the low RAM menu
 * item, when the menu has one, to match the stored preference.
 */
package net.zalberia.mobile.rostereditor;

import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.catalogue.RosterEngine;

public class ZalbeRiaFragment extends Fragment {

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem lowRamModeMenuItem = menu.findItem(R.id.lowRamModeMenuItem);
        if (lowRamModeMenuItem != null) {
            lowRamModeMenuItem.setChecked(getZalbeRiaApplication().lowMemoryMode());
        }
        super.onPrepareOptionsMenu(menu);
    }

    public ZalbeRiaActivity getZalbeRiaActivity() {
        return (ZalbeRiaActivity) getActivity();
    }

    public ZalbeRiaApplication getZalbeRiaApplication() {
        return ZalbeRiaApplication.getZalbeRiaApplication();
    }

    /**
     * Returns null while the application singleton is not yet set.
     */
    public RosterEngine getRosterManager() {
        ZalbeRiaApplication zalbeRiaApplication = getZalbeRiaApplication();
        if (zalbeRiaApplication == null) {
            return null;
        }
        return zalbeRiaApplication.getRosterManager();
    }

}
