/*
 * Shows a single-button message dialog whose title and message resource IDs come from the fragment
 * arguments; OK notifies an optional callback.
 */
package au.com.lanriza.fdmessengerandroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class OkDialog extends DialogFragment {

    /**
     * A plain field, so it is not restored when the fragment is recreated; OK then just closes the
     * dialog.
     */
    public OkDialogCallback callback;
    private int title;
    private int message;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before showing, since a null Bundle throws here.
        Bundle arguments = getArguments();
        title = arguments.getInt("title", 0);
        message = arguments.getInt("message", 0);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onDismiss();
                        }
                    }
                })
                .create();
    }
}
