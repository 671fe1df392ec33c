/*
 * Runs the login exchange over the shared global channel: connect subscribes to it, and logIn
 * publishes a type-6 request carrying the device ID, email and salted hash. The reply arrives
 * later through onMessage, is matched to this device by GUID, and is turned into Credentials
 * handed to the PubNubController singleton. Results go to the callback field, which must be set
 * before connecting because both error statuses and replies call it.
 */
package au.com.lanriza.fdmessengerandroid.connection;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;

public class PublicChannel extends PubNubSession {
    private final String TAG = "PublicChannel";

    private String currentEmail;

    private final String PASSWORD_SALT = "PASSWORD_SALT_PLACEHOLDER";

	public PublicChannelCallback callback;

	private enum PublicChannelStatusType { Unknown, Success, TryAgainLater, InvalidLogin }

	@Override
	public void onStatus(PNStatus status) {
		// Any error status, whatever its category, is reported as TryAgainLater.
		if (status.isError()) {
            Log.e(TAG, "Connection error: " + status.getCategory().toString() + ", " + status.getErrorData().getInformation());
			callback.onError(PublicChannelCallback.PublicChannelLoginError.TryAgainLater);
		}
	}

	@Override
	public void onMessage(PNMessageResult message) {
		JsonObject msgJson = message.getMessage().getAsJsonObject();

		JsonElement statusElement = msgJson.get("Status");
		if(statusElement == null) {
			return;		// not a login payload
		}
		// Only the reply's GUID is upper-cased, so a match needs the device ID itself to be stored
		// in upper case.
		if(!msgJson.get("GUID").getAsString().toUpperCase().equals(Credentials.deviceID)) {
			return;		// not our login payload
		}

		// The integer indexes the enum in declaration order: 0 Unknown, 1 Success, 2
		// TryAgainLater, 3 InvalidLogin; any other value throws ArrayIndexOutOfBoundsException.
		PublicChannelStatusType status = PublicChannelStatusType.values()[statusElement.getAsInt()];
		switch(status) {
			case Success:
				String author = msgJson.get("DisplayName").getAsString();
				String channel = msgJson.get("Channel").getAsString();
				String clinicName = msgJson.get("ClinicName").getAsString();
				// Address lines that come back empty still leave their newline, so the result
				// always has three lines.
				String address = msgJson.get("Address1").getAsString() + "\n" +
								msgJson.get("Address2").getAsString() + "\n" +
								msgJson.get("Address3").getAsString();
				Credentials credentials = new Credentials(currentEmail, author, channel, clinicName, address);
				PubNubController.getInstance().setCredentials(credentials);
				callback.onSuccess();
				break;
			case TryAgainLater:
                callback.onError(PublicChannelCallback.PublicChannelLoginError.TryAgainLater);
                break;
			case Unknown:
				callback.onError(PublicChannelCallback.PublicChannelLoginError.TryAgainLater);
				break;
			case InvalidLogin:
                callback.onError(PublicChannelCallback.PublicChannelLoginError.InvalidLogin);
                break;
		}
	}

    public void connect() {
		// Overrides the base connect without calling it, so the connected flag stays false for
		// this class.
		this.subscribe(Collections.singletonList(PUBNUB_GLOBAL_CHANNEL));
	}

	public void logIn(String email, String password) {
		password = getPassword(email, password);

		HashMap<String, Object> nvPairs = new HashMap<String, Object>();
		nvPairs.put("RequestType", 6);
		nvPairs.put("GUID", Credentials.deviceID);
		nvPairs.put("Email", email);
		nvPairs.put("Password", password);

        // Stored before publishing so the Success branch can pair the reply with the email as
        // typed, not the lowercased form used in the hash.
        currentEmail = email;
		this.publish(PUBNUB_GLOBAL_CHANNEL, nvPairs, new PNCallback<PNPublishResult>() {
			@Override
			public void onResponse(PNPublishResult result, PNStatus status) {
				if(status.isError()) {
					Log.e(TAG, "Error during login: " + status.getCategory().toString() + ", " + status.getErrorData().getInformation());
					callback.onError(PublicChannelCallback.PublicChannelLoginError.TryAgainLater);
				}
			}
		});
	}

	private String getPassword(String email, String password) {
        // Salt, lowercased email and password are joined and hashed using the platform default
        // charset. Each digest byte becomes two upper-case hex digits (0x0A gives 0A, -1 gives
        // FF), so the 16-byte MD5 digest yields 32 characters.
        String toProcess = PASSWORD_SALT + email.toLowerCase() + password;

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(toProcess.getBytes());

            byte byteData[] = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : byteData) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
			Log.wtf(TAG, "Exception getting password hash", ex);
		}

        return "";
    }
}
