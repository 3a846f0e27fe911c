/*
 * Saves a roster built by TinyData into the app's roster folder, opens it from the start screen,
 * and checks the HTML the viewer loads before and after a render option change, then the text that
 * EditActivity copies and shares. The row click starts EditActivity and must leave the
 * application's roster manager loaded before the viewer is opened. settle waits for loading to
 * stop, and page reads what the WebView was given.
 */
package net.zalberia.mobile.rostereditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import actions.ListItemAction.ListItemMode;
import app.catalogue.RosterEngine;
import app.datafile.FileNames;
import app.datasource.LocalDataRepository;
import app.datasource.TinyData;

/**
 * A saved roster opened from the start screen, then viewed, re-rendered with other options, and
 * copied and shared as text.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewRosterTest {

    /**
     * Idles the main looper in 20 ms steps until the activity reports not loading for 10 rounds in
     * a row, capped at 500 rounds, and returns the activity for chaining.
     */
    private static <T extends ZalbeRiaActivity> T settle(T activity) throws InterruptedException {
        for (int i = 0, quiet = 0; i < 500 && quiet < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = activity.isLoading() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
        return activity;
    }

    /**
     * Robolectric's WebView renders nothing, so the page is the HTML last passed to
     * loadDataWithBaseURL, read from its shadow.
     */
    private static String page(ViewRosterActivity activity) {
        WebView web = activity.findViewById(R.id.webOutput);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The viewer renders the roster; a changed view option re-renders it; presets copy and share its text. */
    @Test
    public void viewsRosterWithOptionsAndCopiesAndSharesText() throws Exception {
        ZalbeRiaApplication app = (ZalbeRiaApplication) RuntimeEnvironment.getApplication();
        LocalDataRepository data = TinyData.dataSourceWithData(app.getExternalFilesDir(null));
        RosterEngine built = TinyData.buildRoster(data);
        // The file name comes from FileNames.rosterFileName, the app's own naming.
        data.saveRosterTo(built.getRoster(), new File(data.getRosterDir(), FileNames.rosterFileName(built.getRoster(), true)).getPath());

        OpenRosterActivity startScreen = settle(Robolectric.buildActivity(OpenRosterActivity.class).setup().get());
        ListView rosters = startScreen.findViewById(R.id.rosters_list);
        // Clicking row 0 opens the saved roster and starts EditActivity; that intent is kept to
        // build the editor later.
        rosters.performItemClick(rosters.getAdapter().getView(0, null, rosters), 0, 0);
        settle(startScreen);
        Intent edit = shadowOf(startScreen).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(app.getRosterManager().isLoaded());

        // openViewRoster is called directly in VIEW mode instead of through a menu item.
        startScreen.openViewRoster(ListItemMode.VIEW);
        ViewRosterActivity view = settle(Robolectric.buildActivity(ViewRosterActivity.class,
                shadowOf(startScreen).getNextStartedActivity()).setup().get());
        String html = page(view);
        // The default render puts each selection's costs after its name, such as the Captain's 50
        // pts, and shows no CP values.
        String captain = "<span class=\"name\">Captain</span> <span class=\"costs\">[50 pts]</span>";
        assertTrue(html, html.contains("<h1>My Patrol (Tiny Game)") && html.contains(captain));
        assertFalse(html, html.contains(" CP"));

        shadowOf(view).clickMenuItem(R.id.action_renderoptions);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) view.findViewById(R.id.points_spinner)).setSelection(2);
        shadowOf(view).clickMenuItem(R.id.menu_save);
        settle(view);
        html = page(view);
        assertTrue(html, html.contains("<span class=\"name\">Captain</span> <span class=\"categories\">"));
        assertFalse(html, html.contains(captain));

        // The editor is built from the intent the row click started earlier.
        EditActivity editor = settle(Robolectric.buildActivity(EditActivity.class, edit).setup().get());
        // The copy item must put text with the Captain and his 50 on the clipboard.
        shadowOf(editor).clickMenuItem(R.id.action_copy_text_reddit);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("Captain") && copied.contains("50"));

        shadowOf(editor).clickMenuItem(R.id.action_share_text_chat);
        // The chat share starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the roster
        // text.
        Intent share = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Captain"));
    }
}
