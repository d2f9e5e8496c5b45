package de.galvirix.tvproapp.tvpro.fragments.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import de.galvirix.tvproapp.tvpro.R;

/**
 * Shows the information page on the live audience ratings (HTML from
 * R.string.more_information_html) in a web view.
 */
public class MoreInformationFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public MoreInformationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.loadDataWithBaseURL(null, getString(R.string.more_information_html), "text/html", "UTF-8", null);
        return webView;
    }
}
