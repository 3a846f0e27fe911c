/*
 * Drives the app's Dropbox screens under Robolectric, from connecting through syncing and sharing
 * to disconnecting. Each test gets a fresh temporary folder whose path goes into the
 * dropbox.folder system property; files placed there are what the Dropbox side of a sync holds,
 * and DropboxServer decides which access tokens it accepts. connect walks from the start screen to
 * Manage Data, confirms Connect, and hands a token back through AuthActivity.result before
 * resuming. settle, tap and confirm keep the main looper running until the activity stops loading.
 * tearDown clears the property and the static result so neither leaks into the next test.
 */
package net.zalberia.mobile.rostereditor;

import static app.settings2.AppConstants.ROSTER_TAG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupMenu;
import androidx.fragment.app.ListFragment;
import app.datasource.DataSource.DataSourceType;
import app.datasource.LocalDataRepository;
import app.datasource.TinyData;
import app.ui.widget.ItemRowView;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import net.zalberia.server.DropboxServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Manage Data's Dropbox items against the stand-in for Dropbox's server (stubs/ DropboxServer). */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    /**
     * TemporaryFolder makes a new directory before each test and deletes it afterwards, so the
     * remote folder never carries files from one test to another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ZalbeRiaApplication app = (ZalbeRiaApplication) RuntimeEnvironment.getApplication();
    private File dropbox;

    @Before
    public void setUp() throws Exception {
        dropbox = temp.newFolder("dropbox");
        System.setProperty("dropbox.folder", dropbox.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("dropbox.folder");
        // result is a static field, so it is reset here to keep one test's token out of the next
        // test.
        AuthActivity.result = null;
    }

    /**
     * Idles the main looper in 20 ms steps until the activity, and for an EditActivity its list
     * items too, report not loading for 10 rounds in a row; any loading round resets the count to
     * 0. The 500-round cap bounds the wait near 10 s, and reaching it does not fail, so a hang
     * shows up at the next assertion instead.
     */
    private static <T extends ZalbeRiaActivity> T settle(T activity) throws InterruptedException {
        for (int i = 0, quiet = 0; i < 500 && quiet < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = activity.isLoading() || activity instanceof EditActivity && ((EditActivity) activity).isListItemLoading() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
        return activity;
    }

    private static void tap(ZalbeRiaActivity activity, int menuItem) throws InterruptedException {
        shadowOf(activity).clickMenuItem(menuItem);
        settle(activity);
    }

    private static void confirm(ZalbeRiaActivity activity) throws InterruptedException {
        // Presses the positive button of the most recently shown alert dialog, then waits for
        // whatever work that starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
    }

    /** Launcher, Manage Data, Connect and its confirm; the sign-in hands the token back as AuthActivity does. */
    private ManageDataFilesActivity connect(String token) throws Exception {
        OpenRosterActivity start = settle(Robolectric.buildActivity(OpenRosterActivity.class).setup().get());
        shadowOf(start).clickMenuItem(R.id.action_manage_data);
        // Manage Data is built from the intent the start screen's menu click started, so it gets
        // the same extras it would get in the app.
        ActivityController<ManageDataFilesActivity> manage = Robolectric.buildActivity(ManageDataFilesActivity.class,
                shadowOf(start).getNextStartedActivity()).setup();
        tap(settle(manage.get()), R.id.menu_dropbox_connect);
        confirm(manage.get());
        // Connect must launch AuthActivity; getNextStartedActivity also takes that intent off the
        // queue.
        assertEquals(AuthActivity.class.getName(), shadowOf(manage.get()).getNextStartedActivity().getComponent().getClassName());
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", token).putExtra("ACCESS_SECRET", token).putExtra("UID", "1");
        // Pausing and resuming Manage Data stands for the return from sign-in, once
        // AuthActivity.result holds the token extras.
        return settle(manage.pause().resume().get());
    }

    /** Connect, sync both ways, share a link, disconnect. */
    @Test
    public void connectsSyncsSharesAndDisconnects() throws Exception {
        // TinyData builds its data set inside the remote folder, so the remote side already holds
        // data files and, on the next lines, a roster before any connection.
        LocalDataRepository data = TinyData.dataSourceWithData(dropbox);
        File remote = new File(dropbox, "rosters/My Patrol.rosz");
        data.saveRosterTo(TinyData.buildRoster(data).getRoster(), remote.getPath());
        // first keeps the roster's bytes from before any edit, for the comparisons and the rewrite
        // further down.
        byte[] first = Files.readAllBytes(remote.toPath());
        // Only granted tokens are accepted; refusedTokenEndsConnectionWithMessage depends on
        // leaving its token ungranted.
        DropboxServer.grant("token-1");

        ManageDataFilesActivity manage = connect("token-1");
        assertEquals(DataSourceType.DROPBOX, app.getDataSource().getType());
        tap(manage, R.id.menu_dropbox_sync);
        // After the first sync the data source must list exactly 2 data files brought from the
        // remote folder.
        assertEquals(2, app.getDataSource().listDataFiles().size());

        OpenRosterActivity start = settle(Robolectric.buildActivity(OpenRosterActivity.class).setup().get());
        ListView rosters = start.findViewById(R.id.rosters_list);
        // Clicking the first roster row starts EditActivity with that roster.
        rosters.performItemClick(rosters.getAdapter().getView(0, null, rosters), 0, 0);
        settle(start);
        ActivityController<EditActivity> edit = Robolectric.buildActivity(EditActivity.class,
                shadowOf(start).getNextStartedActivity()).setup();
        ListView list = ((ListFragment) settle(edit.get()).getSupportFragmentManager().findFragmentByTag(ROSTER_TAG)).getListView();
        // Rows: Patrol, a spacer, HQ, Captain; the Captain's popup duplicates him.
        ((ItemRowView) list.getAdapter().getView(3, null, list)).getActionButton().performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_duplicate));
        settle(edit.get());
        // Pausing the editor after the duplicate writes the changed roster locally, which the next
        // sync then uploads.
        settle(edit.pause().get());
        tap(manage, R.id.menu_dropbox_sync);
        File local = new File(app.getExternalFilesDir(null), "rosters/My Patrol.rosz");
        // The local file must differ from the original bytes, and after the sync the remote file
        // must match it byte for byte.
        assertFalse(Arrays.equals(first, Files.readAllBytes(local.toPath())));
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(remote.toPath()));

        // Dropbox's times go to the second: the change is dated a little later than the last upload.
        Files.write(remote.toPath(), first);
        remote.setLastModified(System.currentTimeMillis() + 2000);
        // With the remote copy dated later, this sync downloads it, so the local file returns to
        // the pre-edit bytes.
        tap(manage, R.id.menu_dropbox_sync);
        assertArrayEquals(first, Files.readAllBytes(local.toPath()));

        // The edit screen is resumed before its share menu item is used; the link it shares must
        // contain the remote file's URI.
        tap(edit.resume().get(), R.id.action_share_dropbox_url);
        Intent share = shadowOf(edit.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(remote.toURI().toString()));

        // A roster that exists only remotely before disconnecting must be present locally
        // afterwards.
        Files.copy(remote.toPath(), new File(dropbox, "rosters/Copy.rosz").toPath());
        tap(manage, R.id.menu_dropbox_disconnect);
        confirm(manage);
        assertEquals(DataSourceType.LOCAL, app.getDataSource().getType());
        assertTrue(new File(app.getExternalFilesDir(null), "rosters/Copy.rosz").exists());
        // Disconnecting must also remove the stored access token from the app's preferences.
        assertNull(app.getSharedPreferences(ZalbeRiaApplication.ZALBERIA_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getString("dropbox-access-token", null));
        // A client built straight on DropboxServer checks the server side: after disconnect,
        // token-1 is refused.
        DbxRequestConfig config = DbxRequestConfig.newBuilder("test").withHttpRequestor(new DropboxServer(dropbox)).build();
        assertThrows(InvalidAccessTokenException.class, () -> new DbxClientV2(config, "token-1").users().getCurrentAccount());
    }

    /** A token the server refuses ends the connection with a message. */
    @Test
    public void refusedTokenEndsConnectionWithMessage() throws Exception {
        // The token was never granted, so the connection must fall back to local data and show the
        // refusal in a dialog.
        connect("never-granted");
        assertEquals(DataSourceType.LOCAL, app.getDataSource().getType());
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Dropbox refused the access token"));
    }
}
