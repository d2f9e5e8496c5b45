/*
 * A DialogFragment that asks for a PIN while pairing and passes it to a DeviceDriver. The action
 * button's listener checks that the field is not empty, then shows the progress bar, locks the
 * field and calls handleCallBack with ENTERPIN on a new thread. Callers must pass the driver
 * through setDeviceCallBack before the button is pressed. Without one, a press just closes the
 * dialog. On success the code here neither hides the progress bar nor closes the dialog, and
 * getProgressBar gives other code access to the bar.
 */
package de.galvirix.tvproapp.tvpro.customviews.dialog;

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

import androidx.fragment.app.DialogFragment;

import de.galvirix.tv.control.DeviceDriver;
import de.galvirix.tvproapp.tvpro.R;

import java.io.IOException;

/**
 * It displays a custom dialog for getting user input during pairing
 */
public class CustomPairTVDialog extends DialogFragment {

    private ProgressBar progressBar;
    private View.OnClickListener actionListener;
    private EditText pinText;
    private DeviceDriver deviceCallBack;
    private Button actionButton;
    private View decorView = null;

    /**
     * Returns null until onCreateView has run.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * initializing all the widgets
     */
    private void initDialog() {
        this.actionButton.setOnClickListener(this.actionListener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The window's decor view is made transparent so only the dialog_pair_pin layout shows.
        this.decorView = dialog.getWindow().getDecorView();
        this.decorView.setBackgroundResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_pair_pin, container, false);

        this.actionButton = view.findViewById(R.id.action_Button);
        this.progressBar = view.findViewById(R.id.reset_progress);
        this.pinText = view.findViewById(R.id.dialog_pin_text);
        this.initDialog();
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected, so a PIN made only of spaces is still sent.
                if (!CustomPairTVDialog.this.pinText.getText().toString().isEmpty()) {
                    // With no driver to receive the PIN, the dialog closes without showing
                    // progress.
                    if (CustomPairTVDialog.this.deviceCallBack == null) {
                        CustomPairTVDialog.this.dismiss();
                        return;
                    }
                    // Disabling the field keeps the PIN from being edited while the background
                    // call is running.
                    CustomPairTVDialog.this.progressBar.setVisibility(View.VISIBLE);
                    CustomPairTVDialog.this.pinText.setEnabled(false);
                    // handleCallBack can throw IOException, so it runs off the UI thread. On an
                    // IOException the dialog stays open and the field is usable again.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CustomPairTVDialog.this.deviceCallBack.handleCallBack(DeviceDriver.CallBack.ENTERPIN,
                                        CustomPairTVDialog.this.pinText.getText().toString());
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Views may only be changed on the main thread, so the reset is
                                // posted through the field's message queue instead of being run on
                                // the worker thread.
                                CustomPairTVDialog.this.pinText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        CustomPairTVDialog.this.progressBar.setVisibility(View.GONE);
                                        CustomPairTVDialog.this.pinText.setEnabled(true);
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    // An empty PIN shows the error string on the field, and nothing is sent.
                    CustomPairTVDialog.this.pinText.setError(CustomPairTVDialog.this.getString(R.string.error));
                }
            }
        });
        return view;
    }

    public void setDeviceCallBack(DeviceDriver deviceCallBack) {
        this.deviceCallBack = deviceCallBack;
    }

}
