package com.siemens.spclib.fragments;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.R;
import com.siemens.spclib.activities.MainActivity;
import com.siemens.spclib.utils.FragmentUtils;
import com.siemens.spclib.utils.JsonUtils;
import com.siemens.spclib.utils.MapUtils;
import com.siemens.spclib.utils.StringUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

/**
 * Shows a bundled HTML asset, a remote URL or an HTML string. It can add an apply button
 * configured by the view identifier.
 */
public class WebFragment extends Fragment {

    public WebView webView;

    public String title;
    public String contentUrl;
    public String htmlString;
    public boolean loaded = false;
    public Map<String, Map> viewIdentifier;
    public String identifier;
    public boolean pageLoadedOk = false;
    public int errorCode = 0;
    public String errorDescription;

    /**
     * Meant to be named by "applySelector". getMethod finds it only because it is public and takes
     * no parameters.
     */
    public void acceptEula() {
        // Go back to the parent fragment and load next page after that.
        getActivity().onBackPressed();

        String acceptKey = MapUtils.getStringProperty(viewIdentifier, "acceptKey");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(acceptKey, true);
        // commit() writes synchronously, so the acceptance is stored before
        // nextAcceptanceIdentifier is asked for the next page.
        editor.commit();

        // Check if there are more pages to show and then show the next one.
        String nextIdentifier = CommonApplication.getInstance().nextAcceptanceIdentifier();

        // Once no page is left to accept, the login dialog is shown instead.
        if (nextIdentifier != null) {
            Fragment frag = FragmentUtils.fragmentForIdentifier(nextIdentifier, null, getActivity());
            if (frag != null) {
                ((MainActivity)getActivity()).showFragment(frag, nextIdentifier);
            }
        } else {
            (new LoginDialogFragment()).show(getActivity().getSupportFragmentManager(), "Login");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the currently selected identifier.
        identifier = getArguments().getString("identifier");
        viewIdentifier = JsonUtils.getViewIdentifierForIdentifier(identifier);

        title = getArguments().getString("title");

        // Try to get the content url via the arguments, else from the view identifier.
        contentUrl = getArguments().getString("contentUrl");
        // A "contentUrl" argument takes precedence over the one in the view identifier.
        if (contentUrl == null) {
            contentUrl = MapUtils.getStringProperty(viewIdentifier, "contentUrl");
        }

        htmlString = getArguments().getString("htmlString");

        String applyTitle = MapUtils.getStringProperty(viewIdentifier, "applyTitle");

        if (applyTitle != null) {
            // Only views with an applyTitle add an options menu.
            this.setHasOptionsMenu(true);
        }
    }

    /**
     * Add menu items to the menu if an apply button is defined in the model for the fragment.
     *
     * @param menu The options menu in which you place your items.
     * @param inflater A {@code MenuInflater} to inflate resources into this menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        String applyTitle = MapUtils.getStringProperty(viewIdentifier, "applyTitle");

        if (applyTitle != null) {
            // Replaces any items from other fragments with the single apply item.
            menu.clear();
            inflater.inflate(R.menu.modal, menu);

            MenuItem applyMenu = menu.findItem(R.id.menu_apply);
            applyMenu.setTitle(StringUtils.getStringResourceByName(applyTitle, getActivity()));
            // The apply item stays disabled until a page has finished loading without any recorded
            // error.
            applyMenu.setEnabled(this.pageLoadedOk);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView can run again on the same instance, for example on return from the back
        // stack, so the previous WebView is destroyed first.
        if (webView != null) {
            webView.destroy();
        }

        webView = new WebView(getActivity());
        // The new WebView is empty, so onResume loads the content into it.
        loaded = false;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // errorCode is set only by the error callbacks below.
                pageLoadedOk = errorCode == 0;

                // Invalidate the options menu so the apply item gets its enabled state updated.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                WebFragment.this.errorCode = errorCode;
                WebFragment.this.errorDescription = description;
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // On API 23 and later this callback also reports subresource failures, so a
                // failing image also keeps apply disabled.
                super.onReceivedError(view, request, error);

                WebFragment.this.errorCode = error.getErrorCode();
                WebFragment.this.errorDescription = error.getDescription().toString();
            }
        });

        return webView;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_apply) {
            String applySelector = MapUtils.getStringProperty(viewIdentifier, "applySelector");

            try {
                // getMethod finds only public no-argument methods. A null or unknown selector, or
                // an exception it throws, is only logged.
                Method method = getClass().getMethod(applySelector);
                method.invoke(this);
            } catch (Exception e) {
                Log.e("SPC", "Exception in applySelector method " + applySelector + ": " + e.toString());
            }
        }

        // The superclass result is returned even when apply was handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paused and resumed together with the fragment so the WebView does no extra work while it
        // is not visible.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();

        // loaded is set only on the asset or URL path, so an HTML string is reloaded and the title
        // set again on every resume.
        if (!loaded) {
            String languageCode = getActivity().getResources().getString(R.string.language_code);

            try {
                if (htmlString == null) {
                    // Check if file exists directly in html directory.
                    if (Arrays.asList(getActivity().getResources().getAssets().list("html")).contains(contentUrl)) {
                        webView.loadUrl("file:///android_asset/html/" + contentUrl);
                    }
                    // Try to load url from language dependent directory, e.g. en, de, es, etc.
                    else if (Arrays.asList(getActivity().getResources().getAssets().list("html/" + languageCode)).contains(contentUrl)) {
                        webView.loadUrl("file:///android_asset/html/" + languageCode + "/" + contentUrl);
                    }
                    // Try to load from an URL.
                    else {
                        webView.loadUrl(contentUrl);
                    }

                    loaded = true;
                } else {
                    // The HTML string is loaded as UTF-8 text/html, as it is, not percent-decoded.
                    webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // title must be a string resource name, resolved like the other titles.
            getActivity().setTitle(StringUtils.getStringResourceByName(title, getActivity()));
        }
    }
}
