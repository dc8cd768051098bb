/*
 * Builds the library screen: it inflates a container layout and, when the activity has an action
 * bar, switches it to tab navigation with one tab for the on-device library and one for the cloud
 * library. Each tab listener puts its fragment into fragment_container on select and removes it on
 * unselect, so only the selected tab's fragment is added at a time. The synchronize action relies
 * on that to choose which child to refresh. Both fragment fields are set only inside the
 * action-bar branch, so without an action bar they stay null.
 */
package de.cyritix.client.system.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.cyritix.client.R;

/**
 * Library Fragment, wrapper for onDeviceFragment and cloudFragment
 */
public class LibraryFragment extends Fragment {

    /**
     * Log tag
     */
    public static String LOGTAG = "CyriTixSystemClient";

    // References to library
    protected Fragment onDeviceLibraryFragment = null;
    /**
     * Created fresh on each onCreateView, together with the on-device fragment, and handed to its
     * tab listener.
     */
    protected Fragment cloudLibraryFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cyritix_container, null);
        setHasOptionsMenu(true);

        ActionBar actionBar = getActivity().getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Tabs only show in tab navigation mode; LoginFragment switches back to standard mode.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // Enable Tabs on Action Bar
            actionBar.removeAllTabs();

            ActionBar.Tab onDeviceTab = actionBar.newTab().setText(getText(R.string.ondevice));
            ActionBar.Tab cloudTab = actionBar.newTab().setText(getText(R.string.cloud));

            // Tabs were just cleared, so each new view gets exactly two tabs bound to these new
            // fragments.
            onDeviceLibraryFragment = new OnDeviceLibraryFragment();
            cloudLibraryFragment = new CloudLibraryFragment();

            onDeviceTab.setTabListener(new ActionBarTabsListener(onDeviceLibraryFragment));
            cloudTab.setTabListener(new ActionBarTabsListener(cloudLibraryFragment));

            // The first tab added to an empty action bar becomes selected, so the on-device
            // library is shown first.
            actionBar.addTab(onDeviceTab);
            actionBar.addTab(cloudTab);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cyritix_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other menu item goes to the default handling.
        if (item.getItemId() != R.id.action_synchronize) {
            return super.onOptionsItemSelected(item);
        }
        // Refresh the tab that is showing; the other one is removed from the container
        if (getCloudLibraryFragment().isAdded()) {
            ((CloudLibraryFragment) getCloudLibraryFragment()).refresh();
        } else {
            ((OnDeviceLibraryFragment) getOnDeviceLibraryFragment()).refresh();
        }
        // True tells the framework the synchronize item was handled.
        return true;
    }

    public Fragment getOnDeviceLibraryFragment() {
        return onDeviceLibraryFragment;
    }

    public Fragment getCloudLibraryFragment() {
        return cloudLibraryFragment;
    }

    /**
     * Listener for Tab actions
     */
    private class ActionBarTabsListener implements ActionBar.TabListener {

        /**
         * The fragment this tab shows and removes.
         */
        public Fragment fragment;

        // Each Listener is assigned to one of the
        // fragments the tabs link to
        public ActionBarTabsListener(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Reselecting leaves the current fragment in place and only shows a toast.
            Toast.makeText(getActivity(), "RESELECTED", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Replace swaps out whatever the container holds for this tab's fragment.
            ft.replace(R.id.fragment_container, fragment);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Removing it makes isAdded false, which the synchronize handler uses to tell which
            // tab is showing.
            ft.remove(fragment);
        }

    }
}
