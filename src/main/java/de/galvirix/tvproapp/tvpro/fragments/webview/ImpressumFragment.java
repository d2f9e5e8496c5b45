/*
 * Creates a new WebView on every view creation and loads the imprint HTML from a string resource
 * into it.
 */
package de.galvirix.tvproapp.tvpro.fragments.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import de.galvirix.tvproapp.tvpro.R;

/**
 * Shows the imprint (HTML from R.string.impressum_html) in a web view.
 */
public class ImpressumFragment extends Fragment {

    public ImpressumFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // With a null base URL the page gets about:blank as its origin, so relative links in the
        // HTML resolve to nothing.
        webView.loadDataWithBaseURL(null, getString(R.string.impressum_html), "text/html", "UTF-8", null);
        return webView;
    }
}
