/*
 * Shows the login form, resets the action bar to standard navigation with no tabs, and sends the
 * entered email and password to the service's authenticate call. On success it stores the username
 * and token in the activity's private preferences under cyriTixUsername and cyriTixUserToken, the
 * store the cloud library reads, then opens the library and marks the menu as logged in. On
 * failure it shows a toast. Both callbacks stop early once the fragment is no longer added,
 * because it is then detached from its activity. A second link opens the registration page in a
 * browser.
 */
package de.cyritix.client.system.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import de.cyritix.client.R;
import de.cyritix.client.CyriTixClient;
import de.cyritix.client.system.CyriTixActivity;
import de.cyritix.client.system.service.ServiceFactory;
import de.cyritix.client.system.service.CyriTixAPI;
import de.cyritix.client.system.service.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment with login dialog
 */
public class LoginFragment extends Fragment {

    /**
     * Log tag
     */
    public static String LOGTAG = "CyriTixSystemClient";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cyritix_login, null);

        ActionBar actionBar = getActivity().getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Clears the library tabs that LibraryFragment may have added.
            actionBar.removeAllTabs();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }

        // Login button
        rootView.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The handler only acts when the clicked view is the btnLogin found in the
                // activity.
                if (view == getActivity().findViewById(R.id.btnLogin)) {
                    // Get values
                    EditText emailEditText = (EditText) getActivity().findViewById(R.id.email);
                    // Both fields are read from the activity's views at click time, so the current
                    // text is sent.
                    EditText passwordEditText = (EditText) getActivity().findViewById(R.id.password);

                    // Create the API endpoint for retrieval
                    CyriTixAPI service = ServiceFactory.create();

                    // Send request and provide handlers for response and error
                    service.authenticate(emailEditText.getText().toString(), passwordEditText.getText().toString(), new Callback<User>() {
                        @Override
                        public void success(User user, Response response) {
                            // The user has left the login screen
                            if (!isAdded()) {
                                // Without this check getActivity could be null and the token would
                                // not be saved.
                                return;
                            }

                            // Save authentication data in preferences
                            SharedPreferences.Editor editor = LoginFragment.this.getActivity().getPreferences(Context.MODE_PRIVATE).edit();

                            editor.putString("cyriTixUsername", user.username);
                            // This key is the one CloudLibraryAdapter and CloudLibraryFragment
                            // read; a null token there means not logged in.
                            editor.putString("cyriTixUserToken", user.authtoken);

                            // commit writes synchronously, so the token is stored before the
                            // library is opened and its cloud adapter reads it.
                            editor.commit();

                            // Log success
                            Log.i(CyriTixClient.LOGTAG, "Successfully authenticated user " + user.id);
                            // The casts below assume the host activity is a CyriTixActivity;
                            // the library is opened before the menu shows the logged-in status.
                            Toast.makeText(LoginFragment.this.getActivity(), LoginFragment.this.getResources().getString(R.string.loggedin), Toast.LENGTH_SHORT).show();

                            // Show library
                            ((CyriTixActivity) LoginFragment.this.getActivity()).openLibrary();

                            ((CyriTixActivity) LoginFragment.this.getActivity()).getMenuFragment().setLoginStatus(true);
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // Logged before the isAdded check, so failures are recorded even after
                            // the user left the screen.
                            Log.i(CyriTixClient.LOGTAG, "Error authenticating user: " + retrofitError.getMessage());
                            if (!isAdded()) {
                                return;
                            }
                            Toast.makeText(LoginFragment.this.getActivity(), LoginFragment.this.getResources().getString(R.string.loginfail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

        });


        // Link to registration page
        rootView.findViewById(R.id.link_to_register).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (view == getActivity().findViewById(R.id.link_to_register)) {
                    // The target comes from the registerUrl string resource.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(LoginFragment.this.getResources().getString(R.string.registerUrl)));
                    startActivity(browserIntent);
                }
            }

        });
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds no items of its own.
        super.onCreateOptionsMenu(menu, inflater);
    }

}
