package de.cyritix.client.system.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.cyritix.client.R;
import de.cyritix.client.CyriTixClient;
import de.cyritix.client.system.service.Book;
import de.cyritix.client.system.service.ServiceFactory;
import de.cyritix.client.system.service.CyriTixAPI;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Adapter to retrieve books from cloud
 */
public class CloudLibraryAdapter extends BaseAdapter {
    /** Context */
    protected Context context = null;

    // Preferences
    protected SharedPreferences preferences = null;

    /** Library data */
    protected List<Book> cloudLibrary = null;

    /**
     * Create new adapter for cloud data
     *
     * @param context Context
     * @param preferences Preferences holding the user token
     */
    public CloudLibraryAdapter(Context context, SharedPreferences preferences) {
        // The constructor starts a network request, so getCount is 0 until the response arrives.
        this.context = context;
        this.preferences = preferences;
        // Retrieve list from cloud
        refresh();
    }

    /**
     * Refresh data from cloud
     */
    public void refresh()
    {
        // Create the API endpoint for retrieval
        CyriTixAPI service = ServiceFactory.create();

        // Check if authentication data available
        String userAuthToken = this.preferences.getString("cyriTixUserToken", null);

        // Without a stored token no request is sent and the current list stays as it is, empty on
        // first load.
        if(userAuthToken == null)
        {
            Log.i(CyriTixClient.LOGTAG, "User not logged in, not refreshing cloud library");
        } else {
            // Send request to API
            service.getLibrary(userAuthToken, new Callback<List<Book>>() {
                @Override
                public void success(List<Book> books, Response response) {
                    // Retrofit runs this callback on the Android main thread, so the list can be
                    // replaced and the view notified directly.
                    Log.i(CyriTixClient.LOGTAG, "Retrieved info for library with size: " + books.size());
                    cloudLibrary = books;
                    // The whole list is replaced, so the data set is invalidated rather than just
                    // marked changed.
                    notifyDataSetInvalidated();
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // On failure the previous list stays in place.
                    Log.i(CyriTixClient.LOGTAG, "Error retrieving cloud library: " + retrofitError.getMessage());
                }
            });
        }
    }

    @Override
    public int getCount() {
        // The list is null until the first successful response, which counts as empty.
        return cloudLibrary != null ? cloudLibrary.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return cloudLibrary != null ? cloudLibrary.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever a refresh reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.cover_layout, null);
        }

        ImageView image = (ImageView) rowView.findViewById(R.id.coverImage);

        // Set cover image
        Book item = (Book) getItem(position);
        // A cover drawable that is already loaded wins over the cover URL; an empty URL counts as
        // no URL.
        if(item.coverDrawable != null)
        {
            image.setImageDrawable(item.coverDrawable);
        } else if(item.coverimage != null && !item.coverimage.equals("")) {
            image.setImageDrawable(getDrawableFromUrl(item.coverimage));
        }

        // Save item in view
        rowView.setTag(item);

        // The Book is stored as the row's tag so the context menu can get it back from the clicked
        // view.
        return rowView;
    }

    /**
     * Get drawable for a cover URL; currently always the default cover
     *
     * @param url Image URL
     * @return Image
     */
    public Drawable getDrawableFromUrl(String url)
    {
        return context.getResources().getDrawable(R.drawable.defaultcover);
    }

}
