/*
 * Shows a general message dialog with a title, a scrollable message and up to three buttons. The
 * caller fills in texts, listeners and the neutral-button flag through the setters before the
 * dialog is shown; the setters only store values in fields. When the framework creates the view,
 * onCreateView inflates the layout, looks up the widgets and calls initDialog, which copies the
 * stored values onto them. Setters called after that point change the fields but not the visible
 * widgets until the view is created again.
 */
package de.galvirix.subscription.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.galvirix.subscription.R;

public class CustomDialog extends DialogFragment {

	private TextView mTitle = null;
	private TextView mMessage = null;
	private Button cancelButton;
	private Button actionButton;
	private Button neutralButton;
	private View v = null;
	private String titleText = "";
	private String messageText = "";
	private String cancelText = "";
	private String actionText = "";
	private String neutralText = "";
	private View.OnClickListener actionListener;
	private View.OnClickListener cancelListener;
	private View.OnClickListener neutralListener;
	private boolean isNeutralVisible = false;

	/**
	 * DialogFragment needs a public no-argument constructor so the framework can re-create the
	 * fragment. Texts and listeners are plain fields, so they are not restored when that happens.
	 */
	public CustomDialog() {

	}

	private void initDialog() {

		mTitle.setText(titleText);
		mMessage.setText(messageText);
		mMessage.setMovementMethod(ScrollingMovementMethod.getInstance());

		cancelButton.setText(cancelText);
		cancelButton.setOnClickListener(cancelListener);
		actionButton.setText(actionText);
		actionButton.setOnClickListener(actionListener);

		neutralButton.setText(neutralText);

		// The neutral button gets its listener only when it is visible. GONE also removes the
		// button's space from the layout.
		if (isNeutralVisible == true) {
			neutralButton.setVisibility(View.VISIBLE);
			neutralButton.setOnClickListener(neutralListener);
		} else
			neutralButton.setVisibility(View.GONE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = new Dialog(getActivity());

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Clearing the window's decor background leaves only the inflated layout's own background
		// visible.
		v = dialog.getWindow().getDecorView();
		v.setBackgroundResource(android.R.color.transparent);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		// attachToRoot is false because the fragment adds the returned view to the dialog itself.
		View root = inflater.inflate(R.layout.custom_dialog, container, false);

		mTitle = root.findViewById(R.id.dialogTitle);
		mMessage = root.findViewById(R.id.dialogMessage);
		cancelButton = root.findViewById(R.id.cancel_Button);
		actionButton = root.findViewById(R.id.action_Button);
		neutralButton = root.findViewById(R.id.neutral_Button);

		initDialog();

		return root;
	}

	/**
	 * Sets the action-button's ActionListener
	 */
	public void setActionListener(View.OnClickListener actionListener) {
		this.actionListener = actionListener;
	}

	/**
	 * Sets the action-button's text.
	 */
	public void setActionText(String actionText) {
		this.actionText = actionText;
	}

	/**
	 * Sets the cancel-button's ActionListener
	 */
	public void setCancelListener(View.OnClickListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	/**
	 * Sets the cancel-button's text.
	 */
	public void setCancelText(String cancelText) {
		this.cancelText = cancelText;
	}

	/**
	 * Set the Dialog's message.
	 */
	public void setMessage(CharSequence message) {
		// The message is copied as a String right away, so a null argument throws
		// NullPointerException and styled text loses its spans.
		this.messageText = message.toString();
	}

	/**
	 * Sets the neutral-button's ActionListener
	 */
	public void setNeutralListener(View.OnClickListener neutralListener) {
		this.neutralListener = neutralListener;
	}

	/**
	 * Sets the neutral-button's Text
	 */
	public void setNeutralText(String neutralText) {
		this.neutralText = neutralText;
	}

	/**
	 * set the neutral-button's visibility
	 */
	public void setNeutralVisible(boolean neutralVisibility) {
		this.isNeutralVisible = neutralVisibility;
	}

	/**
	 * Set the Dialog's title
	 */
	public void setTitle(CharSequence messageTitle) {
		this.titleText = messageTitle.toString();
	}


}
