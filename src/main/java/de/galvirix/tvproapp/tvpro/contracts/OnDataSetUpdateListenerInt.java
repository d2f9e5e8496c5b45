package de.galvirix.tvproapp.tvpro.contracts;

/**
 * Interface definition to be called by the activities that host the fragment after data has been updated.
 *
 */

public interface OnDataSetUpdateListenerInt
{
    /**
     * Callback method to be invoked when data has been updated.
     */
    void onDataSetUpdateListener(int updateCode);
}
