/*
 * Shows one HTML page, whose URL comes from the KEY_FILE argument, in a WebView that runs
 * JavaScript and exposes a ScriptClient to the page as sqClient. When its view is created, it also
 * resets the activity's action bar to standard navigation with the up arrow. It adds the
 * cyritix_actions menu items and handles their taps with short toasts.
 */
package de.cyritix.client.system.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import de.cyritix.client.R;
import de.cyritix.client.system.ScriptClient;

public class WebContentFragment extends Fragment {
    
    public static final String KEY_FILE = "file";
    public static String LOGTAG = "CyriTixSystemClient";
    
    protected WebView web = null;
    
    protected String file = null;
    
    public WebContentFragment() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.file = arguments.getString(WebContentFragment.KEY_FILE);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cyritix_detail, null);
        // Without this call the framework never invokes onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        
         ActionBar actionBar = getActivity().getActionBar();
        
        if(actionBar != null){
            // The up arrow is enabled, and any tabs left on the shared action bar are cleared, so
            // this page shows without tab navigation.
            actionBar.setDisplayHomeAsUpEnabled(true);

            //remove all tabs
            actionBar.removeAllTabs();
            
            // set the Navigation Mode to Standard
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
        
        // create WebView
        this.web = (WebView) v.findViewById(R.id.webView);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(true);
        web.getSettings().setAppCacheEnabled(true);
        
        // add JavaScript service
        this.web.addJavascriptInterface(new ScriptClient(null, getActivity()), "sqClient");
        
        // arguments are attached after construction, so read them here
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.file = arguments.getString(WebContentFragment.KEY_FILE);
        }
        
        // load HTML content
        this.web.loadUrl(file);

        return v;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cyritix_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        switch(item.getItemId()){
            case android.R.id.home: Toast.makeText(getActivity(), "HOME", Toast.LENGTH_SHORT).show(); result = true; break;
            
            case R.id.action_synchronize: Toast.makeText(getActivity(), "SYNCHRONIZE", Toast.LENGTH_SHORT).show(); result = true; break;

            // Unhandled ids go to the superclass; returning true for home and synchronize marks
            // them as consumed.
            default: result = super.onOptionsItemSelected(item); break;
        }
        
        return result;
    }
}
