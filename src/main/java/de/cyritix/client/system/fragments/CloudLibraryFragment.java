package de.cyritix.client.system.fragments;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import de.cyritix.client.R;
import de.cyritix.client.CyriTixClient;
import de.cyritix.client.system.data.CloudLibraryAdapter;
import de.cyritix.client.system.service.Book;
import de.cyritix.client.system.service.Unzipper;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

/**
 * Fragment showing the cloud library
 */
public class CloudLibraryFragment extends Fragment {

    /** Library adapter */
    protected CloudLibraryAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cyritix_library, container, false);
        GridView gridview = (GridView) view.findViewById(R.id.libraryGrid);

        // Uses the activity's private preferences, the same store LoginFragment writes
        // cyriTixUserToken to.
        adapter = new CloudLibraryAdapter(view.getContext(), getActivity().getPreferences(Context.MODE_PRIVATE));

        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A plain click only shows the position; downloading and details are reached
                // through the context menu.
                Toast.makeText(getActivity(), "" + position, Toast.LENGTH_SHORT).show();
            }
        });

        // Context menu
        registerForContextMenu(gridview);

        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.library_item_cloud_contextmenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast holds because the context menu is registered on the GridView, which is an
        // AdapterView.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        View rowView = info.targetView;

        boolean result = false;

        switch (item.getItemId()) {
            case R.id.downloadBook:
                Toast.makeText(getActivity(), getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                // The Book comes from the row tag set in CloudLibraryAdapter.getView.
                downloadBook((Book) rowView.getTag());
                result = true;
                break;
            case R.id.detailsBook:
                showDetails((Book) rowView.getTag());
                result = true;
                break;
            default:
                // Unhandled items go to the default handling, which returns false.
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    private void showDetails(Book book) {
        new AlertDialog.Builder(getActivity()).setTitle(book.name)
                .setMessage(getResources().getString(R.string.detailsText, book.author, book.publisher, book.description)).show();
    }

    /**
     * Download a book from the cloud
     *
     * @param book Book
     */
    protected void downloadBook(Book book) {
        // Book archives are extracted into a folder directly below the books folder
        File booksDir = new File(new File(Environment.getExternalStorageDirectory(), "cyritix"), "books");
        // The id comes from the server and is used as a folder name. Ids like "../x" or "a/b" do
        // not resolve to a direct child of cyritix/books and are refused before any request is
        // made.
        if (!isDirectChild(booksDir, new File(booksDir, book.id))) {
            Log.e(CyriTixClient.LOGTAG, "Invalid book id, not downloading: " + book.id);
            return;
        }

        // Check if authentication data available
        String userAuthToken = this.getActivity().getPreferences(Context.MODE_PRIVATE).getString("cyriTixUserToken", null);

        String baseUrlString = getResources().getString(R.string.downloadUrl) + book.id;
        // A missing token is appended as the literal text "null".
        String urlString = baseUrlString + "?authtoken=" + userAuthToken;
        // Only the URL without the token is logged, which keeps the auth token out of the log.
        Log.i(CyriTixClient.LOGTAG, "Downloading book archive from " + baseUrlString);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlString));

        request.setDescription(getResources().getString(R.string.downloadDesc));
        request.setTitle(getResources().getString(R.string.downloadTitle));

        // allowScanningByMediaScanner and setNotificationVisibility are only available from API
        // level 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        // Download into application-specific folder
        request.setDestinationInExternalFilesDir(getActivity().getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, book.id + ".zip");

        // Id of this download, set when it is enqueued
        final long[] downloadId = {-1};

        // Unzip the archive once the download is complete
        getActivity().getApplicationContext().registerReceiver(new BroadcastReceiver() {
            // Registered on the application context, so the receiver outlives this fragment and
            // keeps its captured book until its own download is complete.
            public void onReceive(Context ctxt, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId[0]) {
                    return;
                }
                ctxt.getApplicationContext().unregisterReceiver(this);
                Log.i(CyriTixClient.LOGTAG, "Downloading book archive complete: " + book.id);

                // Unzip downloaded archive
                File zipFile = new File(ctxt.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), book.id + ".zip");
                Log.i(CyriTixClient.LOGTAG, "Download at: " + zipFile.getAbsolutePath());

                Log.i(CyriTixClient.LOGTAG, "Size: " + zipFile.length());

                // Destination
                // The target is cyritix/books/<id>, the folder OnDeviceLibraryAdapter lists and
                // the one already checked to be a direct child.
                File bookTargetFolder = new File(booksDir, book.id);
                if(!bookTargetFolder.exists())
                {
                    // mkdirs also creates cyritix/books when no book was stored yet
                    bookTargetFolder.mkdirs();
                }

                try {
                    Unzipper.unzip(zipFile, bookTargetFolder);
                    Log.i(CyriTixClient.LOGTAG, "Unzip complete: " + zipFile.getAbsolutePath());
                } catch (ZipException e) {
                    // Unzip errors are logged and the user is told.
                    Log.e(CyriTixClient.LOGTAG, e.getMessage());
                    Toast.makeText(ctxt, ctxt.getString(R.string.downloadfail), Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Log.e(CyriTixClient.LOGTAG, e.getMessage());
                    Toast.makeText(ctxt, ctxt.getString(R.string.downloadfail), Toast.LENGTH_SHORT).show();
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Get download service and enqueue file
        DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is enqueued after the receiver is registered, so the completion broadcast
        // cannot arrive before anything is listening for it.
        downloadId[0] = manager.enqueue(request);
    }

    public void refresh() {
        // Requires onCreateView to have run first, because that is where the adapter is created.
        adapter.refresh();
    }

    private static boolean isDirectChild(File base, File child) {
        try {
            File parent = child.getCanonicalFile().getParentFile();
            // Compares canonical paths, so ".." segments and symlinks are resolved before checking
            // that child lies exactly one level below base. A resolution error counts as not a
            // child.
            return parent != null && parent.equals(base.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }
}
