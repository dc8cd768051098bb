package de.cyritix.client.system;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import de.cyritix.client.R;
import de.cyritix.client.system.fragments.LibraryFragment;
import de.cyritix.client.system.fragments.MenuFragment;

/**
 * Main screen, the menu beside the content
 */
public class CyriTixActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cyritix_main);

        // A recreated activity gets its content back from the fragment manager
        if (savedInstanceState == null) {
            openLibrary();
        }
    }

    /**
     * Show a fragment in the content pane
     *
     * @param fragment Fragment
     */
    public void switchContent(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * Show the library
     */
    public void openLibrary() {
        switchContent(new LibraryFragment());
    }

    public MenuFragment getMenuFragment() {
        return (MenuFragment) getFragmentManager().findFragmentById(R.id.menu_fragment);
    }
}
