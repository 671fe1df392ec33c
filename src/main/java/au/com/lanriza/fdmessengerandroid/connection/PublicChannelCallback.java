/*
 * Receives the login outcome from PublicChannel: onSuccess once credentials are stored, otherwise
 * onError with the reason.
 */
package au.com.lanriza.fdmessengerandroid.connection;

public abstract class PublicChannelCallback {
	public enum PublicChannelLoginError {
        TryAgainLater,
        InvalidLogin
    }
	public abstract void onSuccess();
	public abstract void onError(PublicChannelLoginError error);
}
