package de.cyritix.client;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import de.cyritix.client.system.ScriptClient;
import de.cyritix.client.system.data.BookFactory;
import de.cyritix.client.system.service.Book;

/**
 * Reader, shows the start page of a book
 */
public class CyriTixClient extends Activity {

    /**
     * Application specific log tag
     */
    public static String LOGTAG = ScriptClient.LOGTAG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cyritix_detail);

        // The book is passed as its path, an android_asset path means the bundled book
        Book book = BookFactory.readBookInfo(this, getIntent().getStringExtra("bookPath"));

        WebView web = (WebView) findViewById(R.id.webView);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(true);

        // The book's script reaches the app through this interface
        web.addJavascriptInterface(new ScriptClient(book, this), "sqClient");

        // Downloaded books have a file path, the bundled one already is a URL
        web.loadUrl((book.type == Book.TYPE_DOWNLOADED ? "file://" : "") + book.path + "index.html");
    }
}
