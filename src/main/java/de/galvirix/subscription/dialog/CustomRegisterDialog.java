/*
 * Shows the registration dialog with name and password fields, a register button, a button for
 * users who already have an account, a progress bar and a status text. The setters store the
 * listeners, and initDialog attaches them once onCreateView has found the widgets. The status text
 * starts as a register message that includes the configured subscription name. A status set
 * through setStatus before the view exists is kept in stat and replaces that message when the view
 * is built. Dismissing the dialog clears the shared dialog reference in DialogUtil.
 */
package de.galvirix.subscription.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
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
import de.galvirix.subscription.SubscriptionManager;
import de.galvirix.subscription.communication.thread.RegisterRequestThread;
import de.galvirix.subscription.utils.DialogUtil;

public class CustomRegisterDialog extends DialogFragment {

	private EditText userName;
	private EditText userPass;
	private Button actionButton;
	private Button actionRegistered;
	private ProgressBar progressBar;
	private View v = null;
	private View.OnClickListener actionListener;
	private View.OnClickListener actionRegisteredListener;
	private RegisterRequestThread processingThread;
	private TextView statusMsg;
	/**
	 * Holds a status that arrived while statusMsg was still null.
	 */
	private String stat;

	public Button getActionButton() {
		return actionButton;
	}

	public void setActionButton(Button actionButton) {
		this.actionButton = actionButton;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public RegisterRequestThread getThread() {
		return processingThread;
	}

	public void setThread(RegisterRequestThread processingThread) {
		this.processingThread = processingThread;
	}

	public EditText getUserName() {
		return userName;
	}

	public void setUserName(EditText userName) {
		this.userName = userName;
	}

	public EditText getUserPass() {
		return userPass;
	}

	public void setUserPass(EditText userPass) {
		this.userPass = userPass;
	}

	private void initDialog() {

		actionButton.setOnClickListener(actionListener);
		actionRegistered.setOnClickListener(actionRegisteredListener);

		// A status set before the view existed is shown now
		if (stat != null && !stat.isEmpty() && statusMsg != null)
			statusMsg.setText(stat);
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
	public void onDismiss (DialogInterface dialog) {
		super.onDismiss(dialog);

		// Sets the static DialogUtil.customDialog to null on every dismiss, whatever that field
		// holds at the time.
		DialogUtil.customDialog = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.dialog_galvirix_register, container, false);

		actionButton = root.findViewById(R.id.action_registerButton);
		actionRegistered = root.findViewById(R.id.action_haveAccount);
		progressBar = root.findViewById(R.id.reset_progress);
		userName = root.findViewById(R.id.dialog_user_name);
		userPass = root.findViewById(R.id.dialog_user_pass);
		statusMsg = root.findViewById(R.id.dialogTitle);
		// Formats the register string resource with the name from the SubscriptionManager
		// singleton's configuration. This runs before initDialog, so a buffered status can
		// overwrite it.
		statusMsg.setText(
				String.format(getResources()
						.getString(R.string.galvirix_account_register_msg),
						SubscriptionManager.getInstance()
								.getSubscriptionConfiguration()
								.getName()));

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
	 * Sets the currentActionListener
	 */
	public void setRegisteredListener(View.OnClickListener listener) {
		actionRegisteredListener = listener;
	}

	/**
	 * Once statusMsg is set, the text goes straight to the widget, and stat keeps whatever was
	 * buffered before.
	 */
	public void setStatus(String status) {

		if (statusMsg != null)
			statusMsg.setText(status);
		else
			stat = status;
	}
}
