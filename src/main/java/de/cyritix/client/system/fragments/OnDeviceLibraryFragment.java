/*
 * Inflates the library layout, backs its grid with an OnDeviceLibraryAdapter and opens a tapped
 * book through ScriptClient.readNow, the same call a book's page script makes in the reader. The
 * adapter field is set only in onCreateView, so refresh must not be called before the view exists:
 * until then adapter is null and refresh throws a NullPointerException.
 */
package de.cyritix.client.system.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import de.cyritix.client.R;
import de.cyritix.client.system.ScriptClient;
import de.cyritix.client.system.data.OnDeviceLibraryAdapter;
import de.cyritix.client.system.service.Book;

/**
 * Fragment showing the library stored on the device
 */
public class OnDeviceLibraryFragment extends Fragment {

    /** Library adapter */
    protected OnDeviceLibraryAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cyritix_library, container, false);
        GridView gridview = (GridView) view.findViewById(R.id.libraryGrid);

        adapter = new OnDeviceLibraryAdapter(view.getContext());

        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Open the book in the reader, as the book's own script does
                new ScriptClient((Book) v.getTag(), getActivity()).readNow();
            }
        });

        return view;
    }

    public void refresh() {
        adapter.refresh();
    }
}
