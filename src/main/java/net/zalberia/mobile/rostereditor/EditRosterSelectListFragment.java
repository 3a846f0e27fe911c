/*
 * Lists the choices for one step of setting up or editing a roster: a game system, a force parent,
 * a catalogue or a force entry. It then hands the tapped item back to the hosting
 * BaseEditRosterActivity. newInstance stores the step's SelectType id in the arguments, and
 * onCreate turns that id back into a SelectType. onStart fills the list from the activity's
 * RosterManager according to that type, and the click listener installed in onViewCreated passes
 * the item to the matching activity method. Every lookup casts getActivity() to
 * BaseEditRosterActivity, so the fragment must be hosted by one.
 */
package net.zalberia.mobile.rostereditor;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

import app.roster.RosterManager;
import app.roster.RosterTextUtils;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.ForceEntry;
import net.zalberia.model.data.GameSystem;
import net.zalberia.model.data.INamed;
import net.zalberia.model.roster.BaseRosterElement;

public class EditRosterSelectListFragment
        extends NamedListFragment
{

    public static EditRosterSelectListFragment newInstance(SelectType selectType)
    {
        EditRosterSelectListFragment f =  new EditRosterSelectListFragment();
        Bundle args = new Bundle();
        // Only the string id goes into the Bundle; onCreate maps it back with SelectType.fromId,
        // so each constant's id must stay unique.
        args.putString("select-type", selectType.getId());
        f.setArguments(args);
        return f;
    }

    private SelectType  selectType;
    /**
     * Holds the most recently tapped item; it is overwritten on every click, including with null
     * when nothing is found at the position.
     */
    private INamed      selectedItem;

    public BaseEditRosterActivity getEditRosterActivity()
    {
        return (BaseEditRosterActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // fromId yields null for a missing, empty or unmatched id, and selectType then stays null.
        selectType = SelectType.fromId(getArguments().getString("select-type"));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        BaseEditRosterActivity a = getEditRosterActivity();

        a.hideTabStrip();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        BaseEditRosterActivity a = getEditRosterActivity();
        ActionBar bar = a.getSupportActionBar();

        if (bar != null)
        {
            bar.setTitle(selectType.getName());
        }

        RosterManager rosterManager = a.getRosterForceManager();

        // Until the roster manager is initialized, every type except GAME_SYSTEM is shown as an
        // empty list, while game systems are listed regardless of initialization.
        if (!rosterManager.isInitialized() && selectType != SelectType.GAME_SYSTEM)
        {
            ArrayList<INamed> empty = new ArrayList<>();
            setItems(empty, false, false);
            invalidate();
        }
        else if (selectType == SelectType.GAME_SYSTEM)
        {
            setItems(rosterManager.getGameSystems(), true, false);
        }
        else if (selectType == SelectType.FORCE_PARENT)
        {
            setItems(rosterManager.getSelectableElements(), false, false);
        }
        else if (selectType == SelectType.CATALOGUE)
        {
            setItems(rosterManager.getNonLibraryCatalogues(), true, false);
        }
        else if (selectType == SelectType.FORCE_ENTRY)
        {
            setItems(rosterManager.getAvailableEntries(), true, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        setupItemClickListener();
    }

    // region Views

    private void setupItemClickListener()
    {
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // getNamedItem can return null for a position, and the tap is then ignored.
                selectedItem = getNamedItem(position);

                if (selectedItem == null)
                {
                    return;
                }

                BaseEditRosterActivity editRosterActivity = getEditRosterActivity();

                // A game system is only accepted when the host is a NewRosterActivity; in any
                // other activity a tap on the game system list does nothing.
                if (selectType == SelectType.GAME_SYSTEM
                        && editRosterActivity instanceof NewRosterActivity)
                {
                    ((NewRosterActivity) editRosterActivity).selectGameSystem((GameSystem) selectedItem);
                }
                else if (selectType == SelectType.FORCE_PARENT)
                {
                    // Each cast in these branches relies on onStart having filled the list with
                    // items of the kind this SelectType names.
                    editRosterActivity.addRosterElement((BaseRosterElement) selectedItem);
                }
                else if (selectType == SelectType.CATALOGUE)
                {
                    editRosterActivity.addCatalogue((Catalogue) selectedItem);
                }
                else if (selectType == SelectType.FORCE_ENTRY)
                {
                    editRosterActivity.addForceEntry((ForceEntry) selectedItem);
                }
            }
        });
    }

    // endregion

    public enum SelectType
            implements INamed
    {
        /** 
         * Select the game system from the list
         */
        GAME_SYSTEM  ("gamesystem", "Select Game System"),
        /** 
         * Select the parent to add the force to
         */
        FORCE_PARENT ("force-parent", "Add Force To..."),
        /** 
         * Select a catalogue to add to the roster
         */
        CATALOGUE    ("catalogue", "Select Catalogue"),
        /** 
         * Select a ForceEntry to add to the roster
         */
        FORCE_ENTRY  ("forceentry", "Select Force Org");

        /**
         * id is the value stored in the fragment arguments; label is returned by getName and
         * becomes the action bar title in onStart.
         */
        private final String id;
        private final String label;

        SelectType(String id, String label)
        {
            this.id = id;
            this.label = label;
        }

        public String getId()
        {
            return this.id;
        }

        @Override
        public String getName()
        {
            return this.label;
        }

        public static SelectType fromId(String id)
        {
            if (RosterTextUtils.isEmpty(id))
            {
                return null;
            }
            // Linear scan with case-sensitive equals: "catalogue" returns CATALOGUE, while
            // "Catalogue" matches nothing and falls through to null.
            for ( SelectType at : SelectType.values() )
            {
                if (at.getId().equals(id))
                {
                    return at;
                }
            }
            return null;
        }
    }

}
