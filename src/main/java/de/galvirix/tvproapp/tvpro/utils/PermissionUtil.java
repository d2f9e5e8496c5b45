package de.galvirix.tvproapp.tvpro.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * util class for requesting runtime permissions
 */
public class PermissionUtil
{
    /**
     * requests a permission
     * @param activity context
     * @param permission the permission to request
     * @param code the request code
     * @param title the title string for the native alert dialog
     * @param explanation an explanation for the user why we want it
     * @param okText the ok button text
     * @return true if the permission is already granted
     */
    public static boolean seekPermission(Activity activity, String permission, int code, String title, String explanation, String okText)
    {
        // Returns true only if the permission is already granted. Otherwise it returns false while
        // the request is pending, and the answer arrives with the given request code.
        if( ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        // When a rationale is due, the request is sent only after the dialog button is tapped.
        // Dismissing the dialog sends no request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
        {
            final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(explanation);
            // okText goes on the negative button slot, and a click on it sends the request.
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, okText, (dialog, which) -> ActivityCompat.requestPermissions(activity,
                    new String[] {permission}, code));
            alertDialog.show();
        }
        else
        {
            ActivityCompat.requestPermissions(activity, new String[] {permission}, code);
        }
        return false;
    }
}
