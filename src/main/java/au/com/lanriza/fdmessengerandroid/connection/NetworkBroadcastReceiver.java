package au.com.lanriza.fdmessengerandroid.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered by MainActivity for connectivity changes. The new state goes to the live channel,
 * which reconnects or reports a network issue.
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PrivateChannel privateChannel = PrivateChannel.getInstance();
        if (privateChannel == null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        privateChannel.networkStateChanged(networkInfo != null && networkInfo.isConnected());
    }
}
