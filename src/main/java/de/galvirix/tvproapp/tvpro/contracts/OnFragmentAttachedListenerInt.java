package de.galvirix.tvproapp.tvpro.contracts;

import androidx.fragment.app.Fragment;

/**
 * Interface definition for a callback to be invoked when a fragment is attached to it's hosting activity
 */

public interface OnFragmentAttachedListenerInt
{
    /**
     * Callback method to be called when a fragment is attached to it's hosting activity
     */
    void onfragmentAttachedListener(String tag, Fragment frag);
}
