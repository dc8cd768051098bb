/*
 * Robolectric tests of the main screen and the reader. Helpers start CyriTixActivity and drain the
 * main looper, read or click menu rows, and copy a book from stubs/books into external storage.
 * The tests check the menu and tabs, the help page, the Facebook link, which stored folders count
 * as books, how tapping a book opens the reader with its path, and that synchronizing picks up a
 * newly stored book.
 */
package de.cyritix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.cyritix.client.system.CyriTixActivity;
import de.cyritix.client.system.ScriptClient;
import de.cyritix.client.system.fragments.LibraryFragment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app on the device, started through its launcher activity
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Row positions in the menu, whose entries are Library, Shop, Help, About and Login.
     */
    static final int LIBRARY = 0, HELP = 2;

    static CyriTixActivity start() {
        CyriTixActivity activity = Robolectric.buildActivity(CyriTixActivity.class).setup().get();
        // The library is shown through a fragment transaction committed in onCreate, which runs
        // later, so the queue is drained before a test looks at the screen.
        idle();
        return activity;
    }

    /** Runs what the main thread has queued, frames included */
    static void idle() {
        // idleFor moves the paused looper's clock 100 ms ahead, so messages posted with a delay
        // inside that window run as well as those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static List<String> menu(CyriTixActivity activity) {
        ListView list = activity.getMenuFragment().getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row is built fresh for each position with no view to reuse, so every entry is
            // read, including rows that are not laid out on screen.
            entries.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_title)).getText().toString());
        }
        return entries;
    }

    static void clickMenu(CyriTixActivity activity, int position) {
        ListView list = activity.getMenuFragment().getListView();
        // The position is passed as both the position and the id; idling afterwards lets the
        // fragment change the click causes take effect.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Stores a book of the stand-in server's data as the app stores a downloaded one */
    static File storeBook(String id) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "cyritix/books/" + id);
        folder.mkdirs();
        for (String name : Arrays.asList("cyritix.json", "cover.jpg", "index.html")) {
            // The path is relative, so tests run from the project root. Files.copy without a
            // replace option throws if the file exists, so a test stores a given book once.
            Files.copy(Path.of("stubs/books", id, name), new File(folder, name).toPath());
        }
        return folder;
    }

    static GridView grid(CyriTixActivity activity) {
        // Null while some other fragment fills the content pane.
        return (GridView) activity.findViewById(R.id.libraryGrid);
    }

    @Test
    public void startShowsMenuAndLibraryTabs() {
        CyriTixActivity activity = start();

        assertEquals(Arrays.asList("Library", "Shop", "Help", "About", "Login"), menu(activity));
        ActionBar bar = activity.getActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("On device", bar.getTabAt(0).getText());
        assertEquals("Cloud", bar.getTabAt(1).getText());
    }

    @Test
    public void menuLibraryOpensLibrary() {
        CyriTixActivity activity = start();
        // Help is opened first, so the Library click really replaces the content and has to bring
        // the tab navigation back.
        clickMenu(activity, HELP);

        clickMenu(activity, LIBRARY);

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof LibraryFragment);
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, activity.getActionBar().getNavigationMode());
    }

    @Test
    public void helpShowsItsPageAndBothPagesExist() throws Exception {
        CyriTixActivity activity = start();

        clickMenu(activity, HELP);

        WebView web = (WebView) activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/system/help.html", shadowOf(web).getLastLoadedUrl());
        // open throws IOException if the asset is missing, so reaching close proves that the page
        // exists.
        activity.getAssets().open("system/help.html").close();
        activity.getAssets().open("system/about.html").close();
    }

    @Test
    public void facebookButtonOpensBrowser() {
        CyriTixActivity activity = start();

        activity.findViewById(R.id.fbButton).performClick();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.facebookUrl)), browser.getData());
    }

    @Test
    public void storedBookShowsOnDeviceAndTapOpensReader() throws Exception {
        File folder = storeBook("fox");
        // Neither a plain file nor a folder without cyritix.json is a book
        new File(folder.getParentFile(), "notes.txt").createNewFile();
        new File(folder.getParentFile(), "partial").mkdir();
        CyriTixActivity activity = start();
        GridView grid = grid(activity);

        // Only fox holds a cyritix.json, so a count of 1 shows that the plain file and the empty
        // folder were skipped.
        assertEquals(1, grid.getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(CyriTixClient.class.getName(), reader.getComponent().getClassName());
        assertEquals(folder.getAbsolutePath() + "/", reader.getStringExtra("bookPath"));
    }

    @Test
    public void readerShowsStartPageWithScriptClient() throws Exception {
        String path = storeBook("fox").getAbsolutePath() + "/";
        // The reader is started as the library starts it, with the book folder in the bookPath
        // extra.
        CyriTixClient reader = Robolectric.buildActivity(CyriTixClient.class, new Intent().putExtra("bookPath", path)).setup().get();

        WebView web = (WebView) reader.findViewById(R.id.webView);
        assertEquals("file://" + path + "index.html", shadowOf(web).getLastLoadedUrl());
        ScriptClient script = (ScriptClient) shadowOf(web).getJavascriptInterface("sqClient");
        assertEquals("fox", script.getBookId());
        script.readNow();
        // readNow inside the reader starts the reader again with the same folder path.
        assertEquals(path, shadowOf(reader).getNextStartedActivity().getStringExtra("bookPath"));
    }

    @Test
    public void synchronizeShowsBookStoredAfterLibraryOpened() throws Exception {
        CyriTixActivity activity = start();
        // Storage is empty when the library first lists it, so the later count of 1 shows that
        // synchronizing scanned it again rather than keeping the first listing.
        assertEquals(0, grid(activity).getCount());
        storeBook("fox");

        shadowOf(activity).clickMenuItem(R.id.action_synchronize);
        idle();

        assertEquals(1, grid(activity).getCount());
    }
}
