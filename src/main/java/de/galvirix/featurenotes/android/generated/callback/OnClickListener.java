/*
 * Adapts Android view clicks to one shared listener, passing the integer source id fixed at
 * construction so that listener can tell its click sources apart.
 */
package de.galvirix.featurenotes.android.generated.callback;

public final class OnClickListener implements android.view.View.OnClickListener{
    final Listener mListener;
    final int mSourceId;

    public OnClickListener(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(android.view.View arg0) {
        // Forwards the stored id and the clicked view unchanged.
        mListener._internalCallbackOnClick(mSourceId, arg0);
    }

    public interface Listener {
        void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0);
    }
}
