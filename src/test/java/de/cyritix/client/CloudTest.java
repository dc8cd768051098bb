/*
 * Tests of login, logout and the cloud library against stubs/CloudServer.java, which runs as a
 * separate JVM from before the first test until after the last. Server answers arrive on
 * background threads, so the helpers sleep and then drain the main looper until a condition holds.
 * A login stores its token under cyriTixUserToken in the activity's private preferences, and the
 * tests read it from there. Context menu items are picked by calling the activity's menu handler
 * directly with a fake item that carries the cover view.
 */
package de.cyritix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import de.cyritix.client.system.CyriTixActivity;
import de.cyritix.client.system.fragments.LibraryFragment;
import de.cyritix.client.system.service.Book;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account and the cloud library, against the stand-in server of stubs/
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * The fifth menu row, which reads Login when no token is stored and Logout when one is.
     */
    static final int LOGIN = 4;

    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The java launcher runs the single source file directly, from a path relative to the
        // project root. inheritIO sends the server's output to the test output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CloudServer.java").inheritIO().start();
        // Up to 301 connection attempts 100 ms apart, about 30 s. The first successful connect
        // means the server is listening, and after the last failure its IOException is rethrown.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("localhost", 8765)) {
                return;
            } catch (java.io.IOException e) {
                if (tries == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Idles the main thread until the server's answer has been handled */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 20 ms sleep, about 10 s in all. The sleep lets the network thread
        // finish, and the idle runs what that thread posted to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            AppTest.idle();
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }

    static SharedPreferences preferences(CyriTixActivity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    static void login(CyriTixActivity activity, String password) {
        // Opens the login screen, fills in the fields and submits. It does not wait for the
        // answer.
        AppTest.clickMenu(activity, LOGIN);
        ((EditText) activity.findViewById(R.id.email)).setText("reader");
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    static void loggedIn(CyriTixActivity activity) throws InterruptedException {
        // The name reader and this password must match the name and password of a line in
        // stubs/users.txt, or the server answers 401.
        login(activity, "storybook");
        await(() -> preferences(activity).getString("cyriTixUserToken", null) != null);
        // Runs what the app posts after storing the token, such as the toast, the menu relabel and
        // the switch to the library.
        AppTest.idle();
    }

    /** Shows the Cloud tab and waits until it lists the given number of books */
    static GridView cloud(CyriTixActivity activity, int books) throws InterruptedException {
        ActionBar bar = activity.getActionBar();
        bar.selectTab(bar.getTabAt(1));
        // The grid is null until the Cloud tab's view exists. With 0 books expected, the condition
        // can already hold before any answer arrives.
        await(() -> AppTest.grid(activity) != null && AppTest.grid(activity).getCount() == books);
        return AppTest.grid(activity);
    }

    /** Picks an item of a book's context menu, as a long press on its cover does */
    static void contextItem(CyriTixActivity activity, View cover, int itemId) {
        // FEATURE_CONTEXT_MENU routes the item to the context menu handler. The info names the
        // cover as its target view, with position and id always 0.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(cover, 0, 0);
            }
        });
    }

    static View firstCover(GridView grid) {
        // The server lists book folders sorted by id, so position 0 is fox.
        return grid.getAdapter().getView(0, null, grid);
    }

    @Test
    public void loginStoresTokenOpensLibraryAndShowsLogout() throws Exception {
        CyriTixActivity activity = AppTest.start();

        loggedIn(activity);

        assertEquals(activity.getString(R.string.loggedin), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof LibraryFragment);
        assertEquals(Arrays.asList("Library", "Shop", "Help", "About", "Logout"), AppTest.menu(activity));
    }

    @Test
    public void wrongPasswordToastsAndStoresNothing() throws Exception {
        CyriTixActivity activity = AppTest.start();

        login(activity, "wrong");
        // The 401 answer arrives asynchronously, so the wait is for the failure toast.
        await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.loginfail), ShadowToast.getTextOfLatestToast());
        assertNull(preferences(activity).getString("cyriTixUserToken", null));
    }

    @Test
    public void loginAnswerAfterLeavingLoginScreenIsIgnored() throws Exception {
        CyriTixActivity activity = AppTest.start();
        login(activity, "storybook");
        // Leaves the login screen before the server's answer has arrived.
        activity.openLibrary();
        activity.getFragmentManager().executePendingTransactions();

        // Wait until the server's answer is queued on the main thread, then run it
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        AppTest.idle();

        // The late answer stores no token and does not replace the library.
        assertNull(preferences(activity).getString("cyriTixUserToken", null));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof LibraryFragment);
    }

    @Test
    public void logoutClearsTokenAndShowsLogin() throws Exception {
        CyriTixActivity activity = AppTest.start();
        loggedIn(activity);
        assertEquals("Logout", AppTest.menu(activity).get(LOGIN));

        // Logging out is checked right after the click's idle, with no await.
        AppTest.clickMenu(activity, LOGIN);

        assertNull(preferences(activity).getString("cyriTixUserToken", null));
        assertEquals(activity.getString(R.string.logoutsuccess), ShadowToast.getTextOfLatestToast());
        assertEquals("Login", AppTest.menu(activity).get(LOGIN));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof LibraryFragment);
    }

    @Test
    public void registerLinkOpensBrowser() {
        CyriTixActivity activity = AppTest.start();
        AppTest.clickMenu(activity, LOGIN);

        activity.findViewById(R.id.link_to_register).performClick();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.registerUrl)), browser.getData());
    }

    @Test
    public void cloudTabListsServerBooksOnlyWhenLoggedIn() throws Exception {
        CyriTixActivity activity = AppTest.start();
        // While logged out, the Cloud tab lists no books.
        cloud(activity, 0);

        loggedIn(activity);
        // Two is the number of book folders under stubs/books.
        GridView grid = cloud(activity, 2);

        assertEquals("fox", ((Book) grid.getAdapter().getItem(0)).id);
    }

    @Test
    public void downloadedBookLandsOnDevice() throws Exception {
        CyriTixActivity activity = AppTest.start();
        loggedIn(activity);

        contextItem(activity, firstCover(cloud(activity, 2)), R.id.downloadBook);

        // The host's part: fetch the enqueued request into its destination, then say it is complete
        DownloadManager.Request request = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, Path.of(shadowOf(request).getDestination().getPath()));
        }
        // Another download's completion leaves the book alone
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        AppTest.idle();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "cyritix/books/fox").exists());
        // The test treats 0 as the id of the request fetched above.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        AppTest.idle();

        // The server zips a book's files at the archive's root, and they end up directly inside
        // the fox folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "cyritix/books/fox/cyritix.json").isFile());
        // Its receiver is gone once its download is complete
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
        ActionBar bar = activity.getActionBar();
        // The On device tab then lists the book that was just downloaded.
        bar.selectTab(bar.getTabAt(0));
        AppTest.idle();
        assertEquals("fox", ((Book) AppTest.grid(activity).getAdapter().getItem(0)).id);
    }

    @Test
    public void bookIdThatIsNoFolderNameIsNotDownloaded() throws Exception {
        CyriTixActivity activity = AppTest.start();
        // Opens the Cloud tab while logged out, so no server books are listed and only the
        // handmade cover below is used.
        cloud(activity, 0);
        Book book = new Book();
        // An id containing a path step is refused before any request is enqueued, as the zero
        // request count shows.
        book.id = "../x";
        View cover = new View(activity);
        cover.setTag(book);

        contextItem(activity, cover, R.id.downloadBook);

        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void detailsShowBookInDialog() throws Exception {
        CyriTixActivity activity = AppTest.start();
        loggedIn(activity);

        contextItem(activity, firstCover(cloud(activity, 2)), R.id.detailsBook);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title and author come from the first book's cyritix.json, as the server sends it.
        assertEquals("The Little Fox", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Mia Berg"));
    }
}
