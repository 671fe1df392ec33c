/*
 * Defines the handler that OkDialog runs when its OK button is pressed.
 */
package au.com.lanriza.fdmessengerandroid.ui;

public abstract class OkDialogCallback {
    abstract public void onDismiss();
}
