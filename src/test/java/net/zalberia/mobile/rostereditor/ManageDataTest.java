/*
 * Robolectric tests for data management: the Manage Data screen, a data file handed over in a view
 * intent, and the upgrade screen. The download test starts a local HTTP server on a free port. The
 * server serves a repository source, a repository, a data index and the two tiny data files, and
 * swaps every "~" for the server's base URL so each document points back to it. The tests drive
 * screens by clicking menu items, dialog buttons and list row actions. After each step they pump
 * the main looper, then check the data source's file count, the latest dialog message and the
 * Manage Data rows.
 */
package net.zalberia.mobile.rostereditor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.ListFragment;
import app.datafile.DataFileIo;
import app.datasource.TinyData;
import app.ui.widget.ItemRowView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Manage Data, data handed over by another app, the upgrade screen. */
@RunWith(RobolectricTestRunner.class)
public class ManageDataTest {

    /**
     * The application object is built from the manifest; every test here reads its data source
     * through it.
     */
    private final ZalbeRiaApplication app = (ZalbeRiaApplication) RuntimeEnvironment.getApplication();

    /**
     * Pumps the main looper until the activity has reported not loading on ten passes in a row, so
     * background loading can post its results. A pass that finds it loading resets the count. The
     * loop stops after 500 passes, about ten seconds of sleep, even if loading never ends.
     */
    private static void settle(ZalbeRiaActivity activity) throws InterruptedException {
        int quiet = 0;
        for (int i = 0; i < 500 && quiet < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = activity.isLoading() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    /**
     * Clicks a menu item and checks that the next started intent targets the expected class. It
     * then builds that activity from the same intent, so it gets any extras the source put there.
     */
    private <T extends ZalbeRiaActivity> T follow(ZalbeRiaActivity from, int menuItem, Class<T> type) throws Exception {
        shadowOf(from).clickMenuItem(menuItem);
        var intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T to = Robolectric.buildActivity(type, intent).setup().get();
        settle(to);
        return to;
    }

    /**
     * Opens Manage Data the way a user does: through the start screen's menu, after its startup
     * chain has settled.
     */
    private ManageDataFilesActivity openManageData() throws Exception {
        var start = Robolectric.buildActivity(OpenRosterActivity.class).setup().get();
        settle(start);
        return follow(start, R.id.action_manage_data, ManageDataFilesActivity.class);
    }

    /**
     * Presses the positive button of the most recently shown dialog, so call it only once the
     * dialog to confirm is on screen.
     */
    private static void confirm(ZalbeRiaActivity activity) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Builds the view for a list position straight from the fragment's adapter, without a convert
     * view, and clicks its action button. This only works because the adapter sets up the button's
     * listener inside getView.
     */
    private static void clickRow(ZalbeRiaActivity activity, String tag, int row) {
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
        ((ItemRowView) list.getAdapter().getView(row, null, list)).getActionButton().performClick();
    }

    /** Manage Data's rows: source and repository row kinds, index URLs. */
    private static List<Object> rows(ManageDataFilesActivity activity) {
        // Null items are skipped. Strings such as index URLs are kept as they are, and other items
        // become their simple class name. After the index import, for example, this gives
        // RepositorySource, Repository, then the index URL.
        List<Object> rows = new ArrayList<>();
        for (Object item : ((RepositoriesListFragment) activity.getSupportFragmentManager().findFragmentByTag("repositories-list")).items)
            if (item != null) rows.add(item instanceof String ? item : item.getClass().getSimpleName());
        return rows;
    }

    /** Pick a source's repository, update data, delete data files, add and remove an index URL. */
    @Test
    public void manageDataDownloadsAndDeletes() throws Exception {
        // Port 0 lets the system pick a free port, and the base URL is then built from the port
        // actually bound.
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Only the opening tag; each use appends its own children and the closing tag.
        String repo = "<repository name='Tiny' lastUpdated='-' indexUrl='~repo.bsi' repositoryUrl='~repo.xml'>";
        // The arguments are %1$s for the type, %2$s for the id suffix and %3$s for the file
        // extension. For example, formatted("catalogue", "cat", "cat") gives type catalogue, id
        // tiny-cat and fileUrl ~tiny.cat.
        String file = "<X type='%1$s' dataType='%1$s' id='tiny-%2$s' dataId='tiny-%2$s' name='Tiny' revision='1'"
                + " zalbeRiaVersion='2.03' fileUrl='~tiny.%3$s' filePath='tiny.%3$s'/>";
        // The tag names X and FILES are swapped per document below: repositoryFile inside
        // repositoryFiles for the repository, dataIndexEntry inside dataIndexEntries for the
        // index. The template holds no other capital X.
        String files = "<FILES>" + file.formatted("gamesystem", "gs", "gst") + file.formatted("catalogue", "cat", "cat") + "</FILES>";
        var served = new HashMap<String, String>();
        served.put("/source.xml", "<repositorySource name='Local' repositorySourceUrl='~source.xml'><repositories>"
                + repo + "</repository></repositories></repositorySource>");
        served.put("/repo.xml", repo + files.replace("X", "repositoryFile").replace("FILES", "repositoryFiles") + "</repository>");
        served.put("/index.xml", "<dataIndex name='Tiny'>" + files.replace("X", "dataIndexEntry").replace("FILES", "dataIndexEntries") + "</dataIndex>");
        served.put("/tiny.gst", new String(TinyData.resource("tiny.gst"), UTF_8));
        served.put("/tiny.cat", new String(TinyData.resource("tiny.cat"), UTF_8));
        server.createContext("/", exchange -> {
            // The "~" replacement happens as each response is served, so every URL in the
            // documents resolves to this server.
            byte[] body = served.get(exchange.getRequestURI().getPath()).replace("~", base).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        var data = app.getDataSource();
        // The source is fetched from the server, and a copy of it is added to the repository
        // config. It is saved before the screen opens.
        data.getRepositoryConfig().getRepositorySources().add(DataFileIo.loadRepositorySource(base + "source.xml").copy(null));
        data.saveAll();

        var activity = openManageData();
        // Adding a repository lists the known sources. Clicking the first source's action and
        // going back leaves the source and its repository as rows.
        activity.findViewById(R.id.repositories_add_repository).performClick();
        settle(activity);
        clickRow(activity, "repository-sources", 0);
        activity.onBackPressed();
        settle(activity);
        assertEquals(List.of("RepositorySource", "Repository"), rows(activity));

        // Downloading fetches the repository's two files, the game system and the catalogue.
        shadowOf(activity).clickMenuItem(R.id.menu_download);
        settle(activity);
        assertEquals("Successfully updated data!", message());
        assertEquals(2, data.listDataFiles().size());

        shadowOf(activity).clickMenuItem(R.id.menu_manage_data_files_delete_data);
        confirm(activity);
        assertEquals(0, data.listDataFiles().size());

        // The import dialog takes an index URL. Confirming it downloads the index's two files
        // again and adds the URL as a third row.
        shadowOf(activity).clickMenuItem(R.id.menu_manage_data_files_import);
        ShadowAlertDialog.getLatestAlertDialog().<EditText>findViewById(R.id.text_field).setText(base + "index.xml");
        confirm(activity);
        assertEquals(2, data.listDataFiles().size());
        assertEquals(List.of("RepositorySource", "Repository", base + "index.xml"), rows(activity));

        // Clicking the index URL row's action and confirming removes it, leaving the source and
        // its repository.
        clickRow(activity, "repositories-list", 3);
        confirm(activity);
        assertEquals(List.of("RepositorySource", "Repository"), rows(activity));
        server.stop(0);
    }

    /** A game system another app hands over as a content Uri lands in the data folder. */
    @Test
    public void importsDataFileFromViewIntent() throws Exception {
        // A zipped game system is registered behind a content Uri, the way another app would share
        // it.
        var uri = Uri.parse("content://other.app/tiny.gstz");
        shadowOf(app.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(TinyData.zip("tiny.gst", TinyData.resource("tiny.gst"))));
        var intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/zalberia.gstz");
        // Launching the start screen with the view intent is enough to trigger the import once its
        // startup chain settles.
        var activity = Robolectric.buildActivity(OpenRosterActivity.class, intent).setup().get();
        settle(activity);

        assertEquals("Successfully Imported Data!", message());
        assertEquals(1, app.getDataSource().listDataFiles().size());
    }

    /** The upgrade screen from Manage Data's menu imports an empty legacy folder and updates data; a broken old roster shows an error. */
    @Test
    public void upgradeScreenImportsEmptyLegacyFolder() throws Exception {
        // The storage permission is granted after the upgrade screen opens but before the import
        // button is pressed.
        var upgrade = follow(openManageData(), R.id.menu_manage_data_files_upgrade, UpgradeDataActivity.class);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        upgrade.findViewById(R.id.importButton).performClick();
        confirm(upgrade);
        assertEquals("Successfully updated data!", message());

        // The first import ran before this legacy folder held anything. Now a .rosz file whose
        // content is not a roster is added, and the second import reports an error.
        var legacy = new File(Environment.getExternalStorageDirectory(), "ZalbeRia");
        legacy.mkdirs();
        Files.write(new File(legacy, "broken.rosz").toPath(), "not a roster".getBytes(UTF_8));
        upgrade.findViewById(R.id.importButton).performClick();
        confirm(upgrade);
        assertTrue(message(), message().startsWith("Error"));
    }
}
