/*
 * A DialogFragment that shows a title, a scrollable message and up to three buttons from the
 * custom_dialog layout. Callers store texts, click listeners and the neutral button's visibility
 * through the setters before the view is built. onCreateView then inflates the layout, finds the
 * widgets and lets initDialog copy the stored values into them once, so setter calls made later do
 * not change widgets already shown. onCreateDialog supplies a dialog with no title bar and a
 * transparent window background, so only the inflated layout is visible.
 */
package de.galvirix.tvproapp.tvpro.customviews.dialog;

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

import de.galvirix.tvproapp.tvpro.R;

/**
 * It is a custom Dialog for an individual UI
 */
public class CustomDialog extends DialogFragment {

    private TextView mTitle = null;
    private TextView mMessage = null;
    private Button cancelButton;
    private Button actionButton;
    private Button neutralButton;

    private View decorView = null;
    private View.OnClickListener cancelListener, actionListener, neutralListener;

    /**
     * Empty defaults mean any text that was never set shows as a blank label.
     */
    private String titleText = "", messageText = "", cancelText = "", actionText = "", neutralText = "";

    /**
     * The neutral button stays hidden unless setNeutralVisible(true) is called.
     */
    private boolean isNeutralVisible = false;

    /**
     * initializing all the widgets
     */
    private void initDialog() {

        mTitle.setText(this.titleText);
        mMessage.setText(this.messageText);
        // Without a movement method, a message longer than the TextView's height would be cut off
        // instead of scrolling.
        mMessage.setMovementMethod(ScrollingMovementMethod.getInstance());

        this.cancelButton.setText(this.cancelText);
        // The dialog has no dismiss logic of its own, so a listener that should close it must do
        // so itself. A null listener leaves the button doing nothing.
        this.cancelButton.setOnClickListener(this.cancelListener);

        actionButton.setText(this.actionText);
        this.actionButton.setOnClickListener(this.actionListener);

        this.neutralButton.setText(neutralText);
        // GONE rather than INVISIBLE removes the hidden button's space from the layout. Its
        // listener is only attached when it is shown.
        if (this.isNeutralVisible) {
            this.neutralButton.setVisibility(View.VISIBLE);
            this.neutralButton.setOnClickListener(this.neutralListener);
        } else {
            this.neutralButton.setVisibility(View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The decor view is only available after the Dialog exists, so the background is cleared
        // here rather than in onCreateView.
        decorView = dialog.getWindow().getDecorView();
        decorView.setBackgroundResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.custom_dialog, container, false);
        mTitle = (TextView) view.findViewById(R.id.dialogTitle);
        mMessage = (TextView) view.findViewById(R.id.dialogMessage);

        this.cancelButton = (Button) view.findViewById(R.id.cancel_Button);
        this.actionButton = (Button) view.findViewById(R.id.action_Button);

        this.neutralButton = (Button) view.findViewById(R.id.neutral_Button);

        // initDialog dereferences every widget, so it must run after all the findViewById calls
        // above.
        this.initDialog();

        return view;
    }

    public void setActionListener(View.OnClickListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setActionText(String text) {
        this.actionText = text;
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    /**
     * A null message throws NullPointerException, and calling toString on styled text such as a
     * Spanned drops its spans.
     */
    public void setMessage(CharSequence message) {
        this.messageText = message.toString();
    }

    public void setNeutralListener(View.OnClickListener neutralListener) {
        this.neutralListener = neutralListener;
    }

    public void setNeutralText(String neutralText) {
        this.neutralText = neutralText;
    }

    public void setNeutralVisible(boolean neutralVisible) {
        this.isNeutralVisible = neutralVisible;
    }

    public void setTitle(CharSequence titel) {
        this.titleText = titel.toString();
    }
}
