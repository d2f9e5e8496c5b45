/*
 * Base fragment that clears the in-memory image cache whenever its view is destroyed while
 * attached, and supplies an empty default title.
 */
package de.galvirix.tvproapp.tvpro.fragments;

import androidx.fragment.app.Fragment;

import de.galvirix.tvproapp.tvpro.multimedia.TVProImage;

public class BaseSimpleFragment extends Fragment {

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null)
            TVProImage.getImageCache(getActivity()).clearMem();
    }

    protected String getTitle() {
        return "";
    }
}
