/*
 * Shows the password-reset dialog with a user-name field, a reset button, a progress bar and a
 * status text. setActionListener stores the reset listener, and initDialog attaches it once
 * onCreateView has found the widgets. The getters give the click handler the entered name and the
 * progress bar, and the thread field keeps a PasswordResetThread with the dialog.
 */
package de.galvirix.subscription.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.galvirix.subscription.R;
import de.galvirix.subscription.communication.thread.PasswordResetThread;

public class CustomResetDialog extends DialogFragment {

	private EditText userName;
	private Button actionButton;
	private ProgressBar progressBar;
	private View v = null;
	private View.OnClickListener actionListener;
	private PasswordResetThread processingThread;
	private TextView statusMsg;

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * Declared as Thread, so callers see only Thread methods unless they cast.
	 */
	public Thread getThread() {
		return processingThread;
	}

	public void setThread(PasswordResetThread t) {
		processingThread = t;
	}

	public EditText getUserName() {
		return userName;
	}

	public void setUserName(EditText name) {
		userName = name;
	}

	private void initDialog() {

		actionButton.setOnClickListener(actionListener);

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

		View root = inflater.inflate(R.layout.dialog_reset_password, container, false);

		actionButton = root.findViewById(R.id.action_resetButton);
		progressBar = root.findViewById(R.id.reset_progress);
		userName = root.findViewById(R.id.dialog_user_name);
		// The status text is the widget with the dialogTitle id.
		statusMsg = root.findViewById(R.id.dialogTitle);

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
	 * Ignored until onCreateView has set statusMsg; nothing is buffered for later.
	 */
	public void setStatus(String status) {

		if (statusMsg != null)
			statusMsg.setText(status);
	}
}
