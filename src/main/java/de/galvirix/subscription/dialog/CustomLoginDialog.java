/*
 * Shows the login dialog with user-name and password fields, a sign-in button, a reset button, a
 * progress bar and a status text. Callers set the two click listeners before the view exists;
 * onCreateView inflates the layout, looks up the widgets, and initDialog attaches the listeners.
 * The getters hand those widgets and the stored GoldLoginThread to the caller, so click handlers
 * can read the input, show progress and keep the thread. The next onCreateView overwrites any
 * widget passed to the widget setters.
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
import de.galvirix.subscription.communication.thread.GoldLoginThread;

public class CustomLoginDialog extends DialogFragment {

	private EditText userName;
	private EditText userPass;
	private Button actionButton;
	private Button resetButton;
	private ProgressBar progressBar;
	private View v = null;

	private View.OnClickListener actionListener;
	private View.OnClickListener resetListener;
	private GoldLoginThread processingThread;

	private TextView statusMsg;

	public Button getActionButton() {
		return actionButton;
	}

	public void setActionButton(Button b) {
		actionButton = b;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public Button getResetButton() {
		return resetButton;
	}

	public void setResetButton(Button b) {
		resetButton = b;
	}

	/**
	 * Declared as Thread, so callers need a cast to use GoldLoginThread members.
	 */
	public Thread getThread() {
		return processingThread;
	}

	public void setThread(GoldLoginThread t) {
		processingThread = t;
	}

	public EditText getUserName() {
		return userName;
	}

	public void setUserName(EditText name) {
		userName = name;
	}

	public EditText getUserPass() {
		return userPass;
	}

	public void setUserPass(EditText pass) {
		userPass = pass;
	}

	private void initDialog() {

		// Runs only from onCreateView, after the buttons are found. A null listener leaves the
		// button without a click handler.
		actionButton.setOnClickListener(actionListener);
		resetButton.setOnClickListener(resetListener);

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

		View root = inflater.inflate(R.layout.dialog_login, container, false);

		actionButton = root.findViewById(R.id.action_signButton);
		resetButton = root.findViewById(R.id.action_resetButton);
		progressBar = root.findViewById(R.id.reset_progress);
		userName = root.findViewById(R.id.dialog_user_name);
		userPass = root.findViewById(R.id.dialog_user_pass);
		// The status text is the view with the dialogTitle id, so setStatus replaces that title
		// text.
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

	public void setResetListener(View.OnClickListener listener) {
		resetListener = listener;
	}

	/**
	 * If onCreateView has not run yet, the status is dropped rather than kept for later.
	 */
	public void setStatus(String status) {

		if (statusMsg != null)
			statusMsg.setText(status);
	}
}
