/*
 * Shows the dialog for sending the confirmation mail again, with a resend button, a cancel button
 * and a progress bar. The setters store both click listeners, and initDialog attaches them after
 * onCreateView has found the buttons, so they must be set before the view is created. The
 * progress-bar getter and the thread field let the resend handler show progress and keep a
 * ResendConfirmationThread with the dialog.
 */
package de.galvirix.subscription.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import de.galvirix.subscription.R;
import de.galvirix.subscription.communication.thread.ResendConfirmationThread;

public class CustomResendDialog extends DialogFragment {

    private Button dismissButton;
    private Button actionButton;
    private View v = null;
    private View.OnClickListener dismissListener;
    private View.OnClickListener actionListener;
    private ResendConfirmationThread thread;
    private ProgressBar progressbar;

    /**
     * Null until onCreateView has run. There is no setter, so only the inflated view fills this
     * field.
     */
    public ProgressBar getProgressbar() {
        return progressbar;
    }

    public ResendConfirmationThread getThread() {
        return thread;
    }

    public void setThread(ResendConfirmationThread thread) {
        this.thread = thread;
    }

    private void initDialog() {

        actionButton.setOnClickListener(actionListener);
        dismissButton.setOnClickListener(dismissListener);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        v = dialog.getWindow().getDecorView();
        v.setBackgroundResource(android.R.color.transparent);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_resened_confimation, container, false);

        actionButton = root.findViewById(R.id.action_ResendButton);
        // The cancel button is wired to the dismiss listener; the dialog does not close by itself
        // on this click.
        dismissButton = root.findViewById(R.id.action_cancelButton);
        progressbar = root.findViewById(R.id.reset_progress);

        initDialog();

        return root;
    }

    /**
     * Sets the currentActionListener
     */
    public void setActionListener(View.OnClickListener listener) {
        actionListener = listener;
    }

    /**
     * Sets the currentDismissListener
     */
    public void setDismissListener(View.OnClickListener listener) {
        dismissListener = listener;
    }


}
