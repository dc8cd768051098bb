package de.cyritix.client.system.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.cyritix.client.R;
import de.cyritix.client.system.service.Book;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;

/**
 * Adapter to retrieve books from device
 */
public class OnDeviceLibraryAdapter extends BaseAdapter {
    /** Context */
    protected Context mContext = null;

    /** Directory where library is stored */
    protected File cyriTixStoryDir = null;

    /** A book is a folder holding its cyritix.json */
    protected static final FileFilter BOOK_FOLDERS = new FileFilter() {
        public boolean accept(File file) {
            return new File(file, "cyritix.json").isFile();
        }
    };

    /**
     * Create new adapter
     *
     * @param c Context
     */
    public OnDeviceLibraryAdapter(Context c) {
        mContext = c;
        // Books live in cyritix/books on external storage; each folder there that holds a
        // cyritix.json is listed as one book.
        cyriTixStoryDir = new File(new File(Environment.getExternalStorageDirectory(), "cyritix"), "books");
    }

    @Override
    public int getCount() {
        int count = 0;

        // Count stories in external storage dir
        if (cyriTixStoryDir.exists() && cyriTixStoryDir.isDirectory()) {
            // Only book folders are counted; other files and folders are skipped.
            count = cyriTixStoryDir.listFiles(BOOK_FOLDERS).length;
        }
        // Increment count by one if asset story exists
        if (hasLocalBook()) {
            // The bundled asset book, if there is one, always takes position 0.
            count++;
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        File[] files = cyriTixStoryDir.listFiles(BOOK_FOLDERS);

        // Stored books follow the asset book, if there is one
        int offset = hasLocalBook() ? 1 : 0;

        // Example: with an asset book and three stored folders the count is 4; position 0 is the
        // asset book and positions 1 to 3 map to folder entries 0 to 2.
        if (position == 0 && offset == 1) {
            // First item is asset one
            return BookFactory.readLocalBookInfo(mContext);
        } else if (cyriTixStoryDir.exists() && cyriTixStoryDir.isDirectory() && position >= offset && position - offset < files.length) {
            // Other items are stored in external storage
            // The index comes from a fresh listing, so the mapping holds only while the directory
            // keeps the same entries and order between calls.
            return BookFactory.readBookInfo(files[position - offset]);
        }

        // Positions outside both ranges give null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Load drawable from assets
     *
     * @param fileName Filename of asset
     * @return Image
     */
    protected Drawable getAssetsDrawable(String fileName) {
        Drawable myDrawable = null;
        try {
            InputStream ims = mContext.getAssets().open(fileName);
            myDrawable = Drawable.createFromStream(ims, null);
        } catch (IOException e) {
        }
        // Null if the asset cannot be opened or decoded.
        return myDrawable;
    }

    // Create a cover view for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.cover_layout, null);
        }

        ImageView image = (ImageView) rowView.findViewById(R.id.coverImage);

        // Set cover image
        Book item = (Book) getItem(position);
        image.setImageDrawable(item.coverDrawable);

        // Save item in view
        rowView.setTag(item);

        return rowView;
    }

    /**
     * Is there a book asset?
     */
    public boolean hasLocalBook() {
        boolean hasLocalBook = false;

        try {
            // Opening and closing the asset only tests that it exists; any IOException, including
            // a missing file, means no local book.
            mContext.getAssets().open("cyritix.json").close();
            hasLocalBook = true;
        } catch (IOException e) {
        }

        return hasLocalBook;
    }

    /**
     * Refresh local library data
     */
    public void refresh() {
        // Nothing is cached here; the count and the items are read from storage again on the next
        // access.
        notifyDataSetInvalidated();
    }

}
