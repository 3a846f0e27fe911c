/*
 * Drives roster creation, editing, renaming and file watching through the app's screens on the
 * Tiny data. setUp copies tiny.gst and tiny.cat from test resources into data/Tiny under the app's
 * external files directory, and rosters points at the folder where the roster files are expected.
 * createRoster walks from the start screen through NewRosterActivity into EditActivity; the tests
 * then read rows with list, at, row and text, act through taps and popup menus, and check saved
 * files with savedRoster. Pausing an EditActivity writes its roster, so each check of a saved file
 * follows a pause and a settle.
 */
package net.zalberia.mobile.rostereditor;

import static app.settings2.AppConstants.ROSTER_TAG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import app.datafile.DataFileIo;
import app.ui.widget.ItemRowView;
import net.zalberia.model.data.INamed;
import net.zalberia.model.roster.Roster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The editor on src/test/resources/engine/Tiny: a Patrol force whose Troops take Troopers (10 pts, at most 2). */
@RunWith(RobolectricTestRunner.class)
public class EditRosterTest {

    private ZalbeRiaApplication app;
    private File rosters;

    @Before
    public void setUp() throws Exception {
        app = (ZalbeRiaApplication) RuntimeEnvironment.getApplication();
        File tiny = new File(app.getExternalFilesDir(null), "data/Tiny");
        tiny.mkdirs();
        for (String name : new String[] {"tiny.gst", "tiny.cat"}) {
            // getResourceAsStream reads from the test classpath; Files.copy without options fails
            // if the target file already exists.
            try (InputStream in = getClass().getResourceAsStream("/engine/Tiny/" + name)) {
                Files.copy(in, new File(tiny, name).toPath());
            }
        }
        rosters = new File(app.getExternalFilesDir(null), "rosters");
    }

    /**
     * Idles the main looper in 20 ms steps until the activity, and for an EditActivity its list
     * items, report not loading for 10 rounds in a row; a loading round resets the count. After
     * 500 rounds, near 10 s, it returns without failing.
     */
    private static void settle(ZalbeRiaActivity a) throws InterruptedException {
        int quiet = 0;
        for (int i = 0; i < 500 && quiet < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = a.isLoading() || a instanceof EditActivity && ((EditActivity) a).isListItemLoading() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    /**
     * Finds the ListFragment by tag and returns its list; a missing tag or another fragment type
     * ends in an exception, not an assertion message.
     */
    private static ListView list(ZalbeRiaActivity a, String tag) {
        return ((ListFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
    }

    /**
     * Returns the position of the first INamed item with exactly this name; rows that are not
     * INamed, such as spacers, are skipped, and no match fails the test with the name in the
     * message.
     */
    private static int at(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof INamed && name.equals(((INamed) item).getName())) return i;
        }
        throw new AssertionError(name + " is not listed");
    }

    private static ItemRowView row(ZalbeRiaActivity a, String tag, String name) {
        ListView list = list(a, tag);
        // getView with a null convertView builds a new row on each call, detached from the list,
        // so it shows the adapter's current data.
        return (ItemRowView) list.getAdapter().getView(at(list, name), null, list);
    }

    /**
     * Index and row are looked up separately because performItemClick takes both; the wait
     * afterwards covers any loading the click starts.
     */
    private static void tap(ZalbeRiaActivity a, String tag, String name) throws InterruptedException {
        int i = at(list(a, tag), name);
        list(a, tag).performItemClick(row(a, tag, name), i, i);
        settle(a);
    }

    /** A view's visible texts, e.g. "3x Troops 30 pts". */
    private static String text(View v) {
        // Hidden views give "", TextViews give their text, and a ViewGroup joins its children with
        // spaces; children "3x", "" and "Troops" give " 3x  Troops", which trim and the space
        // collapse turn into "3x Troops". Views that are neither add nothing.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += " " + text(((ViewGroup) v).getChildAt(i));
        }
        return s.trim().replaceAll(" +", " ");
    }

    private Roster savedRoster(String fileName) throws Exception {
        // Reads the roster back from disk through the data source, so assertions see what was
        // saved rather than the editor's copy in memory.
        return app.getDataSource().loadRosterFile(new File(rosters, fileName).getPath(), false);
    }

    /** From the start screen's button: game system, catalogue, name and limit; done opens the editor. */
    private ActivityController<EditActivity> createRoster() throws Exception {
        OpenRosterActivity start = Robolectric.buildActivity(OpenRosterActivity.class).setup().get();
        settle(start);
        start.findViewById(R.id.fab_new_roster).performClick();
        NewRosterActivity a = Robolectric.buildActivity(NewRosterActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        settle(a);
        tap(a, "select-gamesystem", "Tiny Game");
        tap(a, "select-catalogue", "Tiny Army");
        // Fails unless Patrol appears in the roster-forces list after the catalogue is chosen.
        at(list(a, "roster-forces"), "Patrol");

        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The second tab holds the name and limit fields, so it is selected and settled before
        // they are filled in.
        settle(a);
        ((EditText) a.findViewById(R.id.roster_name_field)).setText("My Roster");
        ((EditText) a.findViewById(R.id.roster_limit_field)).setText("100");
        shadowOf(a).clickMenuItem(R.id.menu_item_done);
        settle(a);
        // Done must close NewRosterActivity; the editor is then built from the intent it started.
        assertTrue(a.isFinishing());
        ActivityController<EditActivity> c = Robolectric.buildActivity(EditActivity.class,
                shadowOf(a).getNextStartedActivity()).setup();
        settle(c.get());
        return c;
    }

    /** The new roster opens in the editor and is saved with its name, force and limit. */
    @Test
    public void createRosterOpensEditorAndSaves() throws Exception {
        ActivityController<EditActivity> c = createRoster();
        EditActivity e = c.get();
        // With nothing selected the header shows just the name; after three Troopers in the next
        // test it reads "My Roster 30/100 pts".
        assertEquals("My Roster", text(e.getSupportActionBar().getCustomView()));
        assertEquals(Color.WHITE, ((TextView) e.findViewById(R.id.actionbar_roster_name)).getCurrentTextColor());
        assertEquals("Patrol Tiny Army v1", text(row(e, ROSTER_TAG, "Patrol")));
        // Pausing writes My Roster.rosz, and the limit comes back as its first cost limit, 100.
        c.pause();
        settle(e);
        Roster saved = savedRoster("My Roster.rosz");
        assertEquals("My Roster", saved.getName());
        assertEquals(100d, saved.getCostLimits().get(0).getValue(), 0d);
    }

    /** A third Trooper breaks the max, removing one mends it, the change is saved; then a rename, and a new name that keeps the file name. */
    @Test
    public void editRosterCountsCostsErrorsAndRenames() throws Exception {
        ActivityController<EditActivity> c = createRoster();
        EditActivity e = c.get();
        // The Troops row's action button opens its category selections, where each tap adds one
        // Trooper.
        row(e, ROSTER_TAG, "Troops").getActionButton().performClick();
        settle(e);
        // Three Troopers at 10 pts each give 30 pts and break the max of 2.
        for (int i = 0; i < 3; i++) tap(e, "category-selections", "Trooper");
        e.onBackPressed();
        settle(e);
        assertEquals("3x Troops 30 pts", text(row(e, ROSTER_TAG, "Troops")));
        assertEquals("My Roster 30/100 pts", text(e.getSupportActionBar().getCustomView()));
        shadowOf(e).clickMenuItem(R.id.menu_errors);
        settle(e);
        // The errors list must hold exactly one entry, for that one broken max.
        assertEquals(1, list(e, "errors").getAdapter().getCount());
        e.onBackPressed();
        settle(e);

        // The Trooper row's popup must offer Remove; choosing it drops one Trooper.
        row(e, ROSTER_TAG, "Trooper").getActionButton().performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem remove = popup.getMenu().findItem(R.id.action_remove);
        assertTrue(remove.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(remove);
        settle(e);
        // Two Troopers give 20 pts and no validation error remains.
        assertEquals("2x Troops 20 pts", text(row(e, ROSTER_TAG, "Troops")));
        assertFalse(e.getRosterManager().hasValidationErrors());

        // Roster details is clicked before the pause; the EditRosterActivity it starts is built
        // from that intent after the save has been checked.
        shadowOf(e).clickMenuItem(R.id.menu_roster_details);
        c.pause();
        settle(e);
        assertEquals(20d, savedRoster("My Roster.rosz").getCosts().get(0).getValue(), 0d);
        EditRosterActivity r = Robolectric.buildActivity(EditRosterActivity.class,
                shadowOf(e).getNextStartedActivity()).setup().get();
        settle(r);
        ((EditText) r.findViewById(R.id.roster_name_field)).setText("Renamed");
        ((TabLayout) r.findViewById(R.id.tabLayout)).getTabAt(0).select();
        settle(r);
        // Tab 0 shows the forces, and Patrol must still be listed before saving.
        at(list(r, "roster-forces"), "Patrol");
        shadowOf(r).clickMenuItem(R.id.menu_save);
        settle(r);
        assertTrue(r.isFinishing());
        // Only Renamed.rosz remains in the folder: the rename replaces the old file rather than
        // adding a second one.
        assertArrayEquals(new String[] {"Renamed.rosz"}, rosters.list());
        assertEquals("Renamed", savedRoster("Renamed.rosz").getName());

        // The editor is resumed so its details menu item can start a new details screen.
        c.resume();
        shadowOf(e).clickMenuItem(R.id.menu_roster_details);
        r = Robolectric.buildActivity(EditRosterActivity.class, shadowOf(e).getNextStartedActivity()).setup().get();
        settle(r);
        ((EditText) r.findViewById(R.id.roster_name_field)).setText("Renamed?");
        ((TabLayout) r.findViewById(R.id.tabLayout)).getTabAt(0).select();
        settle(r);
        shadowOf(r).clickMenuItem(R.id.menu_save);
        settle(r);
        assertTrue(r.isFinishing());
        // The stored name takes the new text while the file keeps the name Renamed.rosz.
        assertEquals("Renamed?", savedRoster("Renamed.rosz").getName());
    }

    /** Waits for a new file-change prompt from the data source's file monitor. */
    private static AlertDialog fileChangedPrompt() throws InterruptedException {
        // Remembers the latest dialog and polls up to 250 rounds of 20 ms, about 5 s, for a
        // different one; comparing by identity keeps an earlier prompt from ending the wait. The
        // new dialog must then start with the file-change message.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, prompt);
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("A file was modified outside"));
        return prompt;
    }

    private static void answerFileChangedPrompt(EditActivity e) throws InterruptedException {
        // The positive button answers Yes to the prompt, and the wait covers the reload it starts.
        fileChangedPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(e);
    }

    /** A roster reopened from its popup, once changed, is watched: its file changed on disk prompts again after a cancelled prompt and is reloaded on Yes; its catalogue changed goes back to the start screen. */
    @Test
    public void changedFilesPromptReload() throws Exception {
        // The created roster is saved by the pause, then reopened through the popup on the start
        // screen's first row instead of a row click.
        createRoster().pause();
        OpenRosterActivity start = Robolectric.buildActivity(OpenRosterActivity.class).setup().get();
        settle(start);
        ListView rows = start.findViewById(R.id.rosters_list);
        ((ItemRowView) rows.getAdapter().getView(0, null, rows)).getActionButton().performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_roster_open));
        settle(start);
        ActivityController<EditActivity> c = Robolectric.buildActivity(EditActivity.class,
                shadowOf(start).getNextStartedActivity()).setup();
        EditActivity e = c.get();
        settle(e);
        row(e, ROSTER_TAG, "Troops").getActionButton().performClick();
        settle(e);
        // Adding a Trooper and pausing saves a change; resuming leaves the editor watching its
        // roster's file.
        tap(e, "category-selections", "Trooper");
        c.pause();
        settle(e);
        c.resume();

        // The roster is rewritten on disk with a new name through DataFileIo, outside the editor.
        Roster changed = savedRoster("My Roster.rosz");
        changed.setName("Changed Outside");
        try (OutputStream out = new FileOutputStream(new File(rosters, "My Roster.rosz"))) {
            DataFileIo.writeRoster(changed, out);
        }
        // Cancelling the first prompt must not stop the watch: writing the same roster again
        // brings a second prompt.
        fileChangedPrompt().cancel();
        settle(e);
        try (OutputStream out = new FileOutputStream(new File(rosters, "My Roster.rosz"))) {
            DataFileIo.writeRoster(changed, out);
        }
        answerFileChangedPrompt(e);
        // Yes reloads the roster, so the roster manager now holds the name written outside.
        assertEquals("Changed Outside", app.getRosterManager().getRoster().getName());

        File catalogue = new File(app.getExternalFilesDir(null), "data/Tiny/tiny.cat");
        // Appending a newline is enough to count as a change to the catalogue file.
        Files.write(catalogue.toPath(), "\n".getBytes(), StandardOpenOption.APPEND);
        answerFileChangedPrompt(e);
        // After Yes on a catalogue change the editor must start the start screen.
        assertEquals(OpenRosterActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
    }
}
