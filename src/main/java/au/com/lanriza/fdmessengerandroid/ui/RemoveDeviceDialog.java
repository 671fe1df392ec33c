/*
 * Confirms removal of a device. The title is the device's user name and the body shows its
 * last-seen time; confirming passes the item to forgetUser on the private channel.
 */
package au.com.lanriza.fdmessengerandroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import au.com.lanriza.fdmessengerandroid.R;
import au.com.lanriza.fdmessengerandroid.connection.PrivateChannel;
import au.com.lanriza.fdmessengerandroid.model.UserListItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Asks whether to forget a device. item must be set before showing; it is a plain field, not kept
 * in the arguments, so a recreated dialog closes instead of showing.
 */
public class RemoveDeviceDialog extends DialogFragment {
    public UserListItem item;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateDialog, so with showsDialog turned off no dialog is built
        // and item is never read while null.
        if (item == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the default locale's date-and-time style, and the result fills the placeholder in
        // the body string.
        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
        String date = dateFormat.format(item.lastSeen);

        return new AlertDialog.Builder(getActivity())
                .setTitle(item.device.sourceUser)
                .setMessage(String.format(getString(R.string.remove_device_dialog_body), date))
                .setPositiveButton(R.string.remove_device_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Requires a private channel instance to exist when the user confirms.
                        PrivateChannel.getInstance().forgetUser(item);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .create();
    }
}
