/*
 * Robolectric tests for the start screen. The tests write rosters straight into the app's rosters
 * folder through its data source and then launch OpenRosterActivity. They pump the main looper
 * until loading stops, then read the roster list adapter, dialogs, popup menu, advert area and
 * toolbar. Two tests keep the ActivityController so they can pause and resume or destroy the same
 * instance and check what survives.
 */
package net.zalberia.mobile.rostereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.roster.Roster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Starts the app from its launcher as Android would (the manifest's application, then
 * OpenRosterActivity with its startup chain) and drives the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ZalbeRiaApplication app;

    @Before
    public void setUp() throws Exception {
        // Robolectric creates the application from the manifest before each test, so this is the
        // same object the activities see.
        app = (ZalbeRiaApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Writes a minimal roster with only a name and game system fields. The file name swaps spaces
     * for underscores, so "Alpha Company" goes to rosters/Alpha_Company.rosz under the external
     * files folder. The delete test checks that exact path.
     */
    private void saveRoster(String name) throws Exception {
        Roster roster = new Roster(true);
        roster.setName(name);
        roster.setGameSystemId("gs-1");
        roster.setGameSystemName("Test System");
        File file = new File(app.getExternalFilesDir(null), "rosters/" + name.replace(' ', '_') + ".rosz");
        app.getDataSource().saveRosterTo(roster, file.getAbsolutePath());
    }

    /** Lets the startup chain and any loading dialog run to the end. */
    private static void settle(ZalbeRiaActivity activity) throws InterruptedException {
        // Ten passes in a row with no loading are needed, and any pass that sees loading resets
        // the count. The loop gives up after 500 passes, about ten seconds of sleep, even if
        // loading never ends.
        int quiet = 0;
        for (int i = 0; i < 500 && quiet < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = activity.isLoading() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    private static List<String> listedNames(OpenRosterActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.rosters_list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adapter items are cast to Roster, and null items are dropped, so the result holds
            // only roster names.
            Roster roster = (Roster) adapter.getItem(i);
            if (roster != null) names.add(roster.getName());
        }
        return names;
    }

    private OpenRosterActivity start() throws InterruptedException {
        // setup runs create, start and resume, which begins the startup chain; settle then lets it
        // finish.
        OpenRosterActivity activity = Robolectric.buildActivity(OpenRosterActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    /**
     * The start screen lists the saved rosters, the search box filters them, and with no data files the prompt offers
     * Manage Data. Coming back to the screen reloads the rosters without running the startup prompts again.
     */
    @Test
    public void startListsRostersAndSearchFilters() throws Exception {
        saveRoster("Alpha Company");
        saveRoster("Bravo Squad");
        // The controller is kept so the same instance can be paused and resumed later in the test.
        ActivityController<OpenRosterActivity> controller = Robolectric.buildActivity(OpenRosterActivity.class).setup();
        OpenRosterActivity activity = controller.get();
        settle(activity);

        assertEquals(List.of("Alpha Company", "Bravo Squad"), listedNames(activity));

        // No data files are installed, so after settling, the latest dialog is the no-data prompt.
        AlertDialog noData = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(noData).getMessage().toString().startsWith("You do not have any data files."));
        noData.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click only posts the navigation, so the looper is idled before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ManageDataFilesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        saveRoster("Charlie Troop");
        // The count is taken before pausing; a repeated no-data prompt would add a second dialog
        // on top of the loading one.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().resume();
        settle(activity);
        // Only the rosters' loading dialog shows: no other step and no prompt runs again.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(List.of("Alpha Company", "Bravo Squad", "Charlie Troop"), listedNames(activity));

        AutoCompleteTextView search = activity.findViewById(R.id.rosters_search);
        // The lowercase query still matches "Bravo Squad", and the list filters only once the
        // search action is sent.
        search.setText("brav");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("Bravo Squad"), listedNames(activity));
    }

    /** A roster row's popup deletes that roster after the confirm dialog. */
    @Test
    public void rosterPopupDeletesAfterConfirm() throws Exception {
        saveRoster("Alpha Company");
        saveRoster("Bravo Squad");
        OpenRosterActivity activity = start();

        ListView list = activity.findViewById(R.id.rosters_list);
        // Row 0 is Alpha Company, the first name listed. Its view is built from the adapter and
        // its action button opens the row's popup.
        View row = list.getAdapter().getView(0, null, list);
        ((app.ui.widget.ItemRowView) row).getActionButton().performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the delete item, just as a tap on that item
        // would.
        shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(R.id.action_roster_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);

        assertEquals(List.of("Bravo Squad"), listedNames(activity));
        // The roster's file must be gone from disk as well as from the list.
        assertFalse(new File(app.getExternalFilesDir(null), "rosters/Alpha_Company.rosz").exists());
    }

    /** No Google ad loads, so the app's own house ad fills the advert area; a tap on it leads to the supporter offer. */
    @Test
    public void houseAdShows() throws Exception {
        OpenRosterActivity activity = start();

        FrameLayout advert = activity.findViewById(R.id.advertLayout);
        // The advert area must be visible and hold exactly one child that is not a Google AdView.
        assertEquals(View.VISIBLE, advert.getVisibility());
        assertEquals(1, advert.getChildCount());
        assertFalse(advert.getChildAt(0) instanceof AdView);
        advert.getChildAt(0).performClick();
        assertEquals(SignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The Low RAM menu item's dialog changes the setting, and it stays after the activity restarts. */
    @Test
    public void lowRamSettingSticksAfterRestart() throws Exception {
        ActivityController<OpenRosterActivity> controller = Robolectric.buildActivity(OpenRosterActivity.class).setup();
        settle(controller.get());
        // The current value is read first, so the test flips whichever default the setting starts
        // with.
        boolean before = app.lowMemoryMode();

        shadowOf(controller.get()).clickMenuItem(R.id.action_low_memory_mode);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Switch lowRam = dialog.findViewById(R.id.swtLowRam);
        lowRam.setChecked(!before);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The activity is fully destroyed and a new one started, so the check covers a restart
        // rather than the same instance.
        controller.pause().stop().destroy();
        OpenRosterActivity restarted = start();
        assertNotEquals(before, app.lowMemoryMode());
        androidx.appcompat.widget.Toolbar toolbar = restarted.findViewById(R.id.toolbar);
        // The new toolbar's menu item must show the flipped value, not just the application's
        // setting.
        assertEquals(!before, toolbar.getMenu().findItem(R.id.action_low_memory_mode).isChecked());
    }
}
