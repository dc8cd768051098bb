/*
 * Builds the navigation menu as icon-and-title rows and turns row taps into screen changes on the
 * hosting CyriTixActivity. MenuAdapter.getView stores each item's id as the row view's tag, and
 * onListItemClick reads that tag back to pick a fragment or run logout. Whether the last row
 * offers Login or Logout depends on a user token in the activity's private preferences. That token
 * is checked when the activity is created, and the row is changed later through setLoginStatus.
 */
package de.cyritix.client.system.fragments;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.cyritix.client.R;
import de.cyritix.client.system.CyriTixActivity;

public class MenuFragment extends ListFragment {
    
    /**
     * Row ids, copied into each row view's tag and switched on in onListItemClick, so each value
     * must stay distinct.
     */
    public static final int MENU_LIBRARY = 0;
    public static final int MENU_SHOP = 1;
    public static final int MENU_HELP = 2;
    public static final int MENU_ABOUT = 3;
    public static final int MENU_LOGIN = 4;
    public static final int MENU_LOGOUT = 5;
    
    /**
     * Kept as fields so setLoginStatus can remove the same instances; ArrayAdapter.remove matches
     * with equals, which MenuItem leaves as object identity.
     */
    protected MenuItem menuItemLogin = null;
    protected MenuItem menuItemLogout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list, null);
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Both status items exist from the start, though only one of them is added to the list
        // below.
        menuItemLogout = new MenuItem(getResources().getString(R.string.menu_logout), android.R.drawable.ic_menu_myplaces, MenuFragment.MENU_LOGOUT);
        menuItemLogin = new MenuItem(getResources().getString(R.string.menu_login), android.R.drawable.ic_menu_myplaces, MenuFragment.MENU_LOGIN);
        
        // add items
        MenuAdapter adapter = new MenuAdapter(getActivity());
        adapter.add(new MenuItem(getResources().getString(R.string.menu_library), android.R.drawable.ic_menu_search, MenuFragment.MENU_LIBRARY));
        adapter.add(new MenuItem(getResources().getString(R.string.menu_shop), android.R.drawable.ic_menu_add, MenuFragment.MENU_SHOP));
        adapter.add(new MenuItem(getResources().getString(R.string.menu_help), android.R.drawable.ic_menu_help, MenuFragment.MENU_HELP));
        adapter.add(new MenuItem(getResources().getString(R.string.menu_about), android.R.drawable.ic_menu_info_details, MenuFragment.MENU_ABOUT));
        
        // check if a user token is present and change the status
        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Any non-null token counts as logged in and shows Logout; at this point the status row is
        // placed after the four fixed rows.
        if(pref.getString("cyriTixUserToken", null) != null){
            adapter.add(menuItemLogout);
        } else {
            adapter.add(menuItemLogin);
        }
        
        setListAdapter(adapter);
        
        // The button is looked up in the activity's layout, not in this fragment's own view.
        getActivity().findViewById(R.id.fbButton).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                   if (v == getActivity().findViewById(R.id.fbButton)) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.facebookUrl)));
                        startActivity(browserIntent);
                   }
              }
        });
    }
    
    /**
     * Does nothing once the fragment is detached from its activity, and throws if it is hosted by
     * anything other than CyriTixActivity.
     */
    private void switchFragment(Fragment fragment) {
        if (getActivity() == null)
            return;
        
        if (getActivity() instanceof CyriTixActivity) {
            CyriTixActivity activity = (CyriTixActivity) getActivity();
            activity.switchContent(fragment);
        } else {
            throw new RuntimeException("Menu item called from non-CyriTixActivity instance!");
        }
    }
    
    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        Fragment newContent = null;
        
        // Reads the Integer id that MenuAdapter.getView set as the tag; tapping Help, for example,
        // gives 2 and builds a WebContentFragment pointed at help.html.
        switch ((Integer) v.getTag()) {
            case MENU_LIBRARY: newContent = new LibraryFragment(); break;
            case MENU_SHOP: newContent = new LibraryFragment(); break;
            case MENU_HELP: newContent = new WebContentFragment();
                            Bundle argumentBundle = new Bundle();
                            argumentBundle.putString(WebContentFragment.KEY_FILE, "file:///android_asset/system/help.html");
                            newContent.setArguments(argumentBundle);
                            
                            break;
            case MENU_ABOUT: newContent = new WebContentFragment();
                             Bundle argumentBundle2 = new Bundle();
                             argumentBundle2.putString(WebContentFragment.KEY_FILE, "file:///android_asset/system/about.html");
                             newContent.setArguments(argumentBundle2);
                             
                             break;
            case MENU_LOGIN: newContent = new LoginFragment(); break;
            // Clears the token and username, so Login is shown the next time onActivityCreated
            // runs; newContent stays null here, so openLibrary navigates instead of
            // switchFragment.
            case MENU_LOGOUT: SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
            
                              editor.remove("cyriTixUserToken");
                              editor.remove("cyriTixUsername");
                              // commit writes synchronously, so the token is gone before the menu
                              // and screen change.
                              editor.commit();

                              setLoginStatus(false);

                              Toast.makeText(getActivity(), getResources().getString(R.string.logoutsuccess), Toast.LENGTH_SHORT).show();
                              ((CyriTixActivity)getActivity()).openLibrary();
                              
                              break;
        }
        // An id with no matching case leaves newContent null, and the tap does nothing.
        if (newContent != null)
            switchFragment(newContent);
    }
    
    /**
     * Removes the item for the old state and appends the other at the end of the list; removing an
     * item that is not in the list leaves it unchanged.
     */
    public void setLoginStatus(boolean isLoggedIn) {
        if(isLoggedIn){
            // insert logout

            ((MenuAdapter)getListAdapter()).remove(this.menuItemLogin);
            ((MenuAdapter)getListAdapter()).add(this.menuItemLogout);
        } else {
            // insert login

            ((MenuAdapter)getListAdapter()).remove(this.menuItemLogout);
            ((MenuAdapter)getListAdapter()).add(this.menuItemLogin);
        }
    }
    
    private class MenuItem {
        public String title;
        public int iconRes;
        public int id;
        
        public MenuItem(String title, int iconRes, int id) {
            this.title = title;
            this.iconRes = iconRes;
            this.id = id;
        }
    }
    
    public class MenuAdapter extends ArrayAdapter<MenuItem> {
        
        /**
         * Layout id 0 is passed because getView inflates R.layout.row itself rather than using
         * ArrayAdapter's default binding.
         */
        public MenuAdapter(Context context) {
            super(context, 0);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused; icon, title and tag are all rewritten, so nothing from an
            // earlier position remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row, null);
            }
            
            ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            icon.setImageResource(getItem(position).iconRes);
            
            TextView title = (TextView) convertView.findViewById(R.id.row_title);
            title.setText(getItem(position).title);
            
            convertView.setTag(getItem(position).id);
            
            return convertView;
        }
        
    }
}
