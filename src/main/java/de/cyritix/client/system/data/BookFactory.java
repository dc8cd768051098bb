package de.cyritix.client.system.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.JsonReader;

import de.cyritix.client.system.service.Book;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Factory which creates domain model objects
 */
public class BookFactory {

    /**
     * Get all stored books; not implemented yet
     *
     * @return Always null
     */
    public static List<Book> getStoredBooks() {
        return null;
    }

    /**
     * Read information from book cyritix.json file
     */
    public static Book readBookInfo(File bookPath) {
        try {
            File bookInfoFile = new File(bookPath, "cyritix.json");

            InputStream in = new FileInputStream(bookInfoFile);

            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

            // Only id, author, publisher and name come from the JSON; type, cover and path are set
            // below after parsing.
            Book book = BookFactory.readBookInfo(reader);

            // Set book type
            book.type = Book.TYPE_DOWNLOADED;

            // Read cover image
            File coverImageFile = new File(bookPath, "cover.jpg");
            InputStream cover = new FileInputStream(coverImageFile);
            book.coverDrawable = Drawable.createFromStream(cover, null);
            cover.close();

            // Most importantly set path
            book.path = bookPath.getAbsolutePath() + "/";

            // Closing the JsonReader also closes the InputStreamReader and the file stream beneath
            // it.
            reader.close();

            return book;
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so a missing cyritix.json or cover.jpg
            // reaches the caller as a RuntimeException rather than a null book.
            throw new RuntimeException(e);
        }
    }

    /**
     * Read information from book cyritix.json file
     *
     * @param context  Application context, used to retrieve assets
     * @param bookPath Book path
     */
    public static Book readBookInfo(Context context, String bookPath) {
        if(bookPath.contains("android_asset")) {
            return BookFactory.readLocalBookInfo(context);
        } else {
            return BookFactory.readBookInfo(new File(bookPath));
        }
    }

    /**
     * Read information from book cyritix.json file in assets folder
     *
     * @param context Application context, used to retrieve assets
     */
    public static Book readLocalBookInfo(Context context) {
        try {
            InputStream in = context.getAssets().open("cyritix.json");

            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

            // TYPE_LOCAL below marks the bundled asset book; books read from a folder are
            // TYPE_DOWNLOADED.
            Book book = BookFactory.readBookInfo(reader);

            // Set book type
            book.type = Book.TYPE_LOCAL;

            // Read cover image
            InputStream cover = context.getAssets().open("cover.jpg");
            book.coverDrawable = Drawable.createFromStream(cover, null);
            cover.close();

            // Most importantly set path
            book.path = "file:///android_asset/";

            reader.close();

            return book;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read book information from file.
     *
     * @param reader Json reader
     * @return Bookinfo object
     */
    public static Book readBookInfo(JsonReader reader) throws IOException {
        Book book = new Book();

        // Expects one top-level JSON object. Unknown keys are skipped, and keys missing from the
        // file leave those Book fields unset.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                book.id = reader.nextString();
            } else if (name.equals("author")) {
                book.author = reader.nextString();
            } else if (name.equals("publisher")) {
                book.publisher = reader.nextString();
            } else if (name.equals("name")) {
                book.name = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return book;
    }

}
