/*
 * Shows the sign-out confirmation with a sign-out button and a dismiss button. The setters store
 * both listeners, and initDialog attaches them once onCreateView has inflated the layout. The
 * listeners therefore take effect only if they are set before the view is created.
 */
package de.galvirix.subscription.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import de.galvirix.subscription.R;

public class CustomSignOutDialog extends DialogFragment {

	private Button dismissButton;
	private Button actionButton;
	private View v = null;
	private View.OnClickListener dismissListener;
	private View.OnClickListener actionListener;

	private void initDialog() {

		// Neither click closes the dialog by itself, so the listeners must dismiss it if needed.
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

		View root = inflater.inflate(R.layout.dialog_signout, container, false);

		actionButton = root.findViewById(R.id.action_signButton);
		// The dismiss button is the view with the action_resetButton id in this layout.
		dismissButton = root.findViewById(R.id.action_resetButton);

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
