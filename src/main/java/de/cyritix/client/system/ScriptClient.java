package de.cyritix.client.system;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import de.cyritix.client.CyriTixClient;
import de.cyritix.client.system.service.Book;

/**
 * Interface which is used to access properties of the app from directly within the storybook code
 */
public class ScriptClient {

    /**
     * Application specific log tag
     */
    public static String LOGTAG = "CyriTixClient";

    /**
     * Book model
     */
    private Book book = null;

    /**
     * Context
     */
    private Context context = null;

    /**
     * Create new interface
     *
     * @param book Book
     * @param context Context
     */
    public ScriptClient(Book book, Context context) {
        this.book = book;
        this.context = context;
    }

    /**
     * Get book id
     *
     * @return Id as string
     */
    @JavascriptInterface
    public String getBookId() {
        // Exposed to the book's JavaScript through @JavascriptInterface; only annotated public
        // methods can be called from script.
        return this.book.id;
    }

    /**
     * Read now
     */
    @JavascriptInterface
    public void readNow()
    {
        // Opens the reader activity and passes the book's path as the "bookPath" extra, so the
        // started activity knows which book to load.
        Intent intent = new Intent(this.context, CyriTixClient.class);
        intent.putExtra("bookPath", book.path);
        this.context.startActivity(intent);
    }
}
