/*
 * Keeps one wrapper per incoming menu item or submenu, so wrapping the same object again returns
 * the same MenuItemWrapper or SubMenuWrapper instance. Each cache is created on the first wrap
 * call and keyed by the incoming object, and objects that are not b_2 or c_2 are returned
 * unchanged. clearWrappers and the two remove methods work on these caches and do nothing when a
 * cache was never created.
 */
package app.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import l.g_2;

import v.b_2;
import v.c_2;

abstract class MenuWrapper {

    final Context context;
    private g_2<b_2, MenuItem> menuItemWrappers;
    private g_2<c_2, SubMenu> subMenuWrappers;

    MenuWrapper(Context context) {
        this.context = context;
    }

    /**
     * The first call for a given b_2 builds a MenuItemWrapper and stores it, and later calls
     * return that stored instance, so wrapping the same item twice yields the same wrapper both
     * times.
     */
    final MenuItem wrapMenuItem(MenuItem o) {
        if (o instanceof b_2) {
            b_2 supportMenuItem = (b_2) o;
            if (menuItemWrappers == null) {
                menuItemWrappers = new g_2<>();
            }
            MenuItem wrapper = menuItemWrappers.get(o);
            if (wrapper == null) {
                wrapper = new MenuItemWrapper(this.context, supportMenuItem);
                menuItemWrappers.put(supportMenuItem, wrapper);
            }
            return wrapper;
        }
        return o;
    }

    final SubMenu wrapSubMenu(SubMenu o) {
        if (o instanceof c_2) {
            c_2 supportSubMenu = (c_2) o;
            if (subMenuWrappers == null) {
                subMenuWrappers = new g_2<>();
            }
            SubMenu subMenu = subMenuWrappers.get(supportSubMenu);
            if (subMenu == null) {
                subMenu = new SubMenuWrapper(context, supportSubMenu);
                subMenuWrappers.put(supportSubMenu, subMenu);
            }
            return subMenu;
        }
        return o;
    }

    final void clearWrappers() {
        if (menuItemWrappers != null) {
            menuItemWrappers.clear();
        }
        if (subMenuWrappers != null) {
            subMenuWrappers.clear();
        }
    }

    /**
     * The loop reads size() on every pass, so the bound shrinks as entries go.
     */
    final void removeItemsByGroup(int group) {
        if (menuItemWrappers == null) {
            return;
        }

        for (int i = 0; i < menuItemWrappers.size(); i++) {
            if (menuItemWrappers.i(i).getGroupId() == group) {
                menuItemWrappers.k(i);
                // decrement i so we don't miss the next item
                i--;
            }
        }
    }

    final void removeItemById(int id) {
        if (menuItemWrappers == null) {
            return;
        }

        // The loop stops at the first match, so only one entry is passed to k even if several
        // share the id.
        for (int i = 0; i < menuItemWrappers.size(); i++) {
            if (menuItemWrappers.i(i).getItemId() == id) {
                menuItemWrappers.k(i);
                break;
            }
        }


    }
}
