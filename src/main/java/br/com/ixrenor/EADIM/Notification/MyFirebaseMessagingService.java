/*
 * Receives Firebase Cloud Messaging callbacks: a new device token is sent to the server's
 * registerMobileDevice endpoint, and an incoming notification payload is shown as a local system
 * notification. The token travels through the saveRegistrationId field. onNewToken sets it, and
 * both the posted request and onWebServiceReturn read it; onWebServiceReturn writes it to the
 * "MyPreferences" store under "registration_id" only after a reply whose "success" is "true".
 * onMessageReceived fills the title and body fields before showPopup reads them, so showPopup
 * depends on that call order.
 */
package br.com.ixrenor.EADIM.Notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.WebService;
import br.com.ixrenor.EADIM.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements WebService.WebServiceListener {
    private static final String TAG = "MyFirebaseMsgService";
    private String title, body, saveRegistrationId;

    @Override
    public void onNewToken(String registrationId) {
        super.onNewToken(registrationId);
        Log.e("NEW_TOKEN", registrationId);
        final SharedPreferences sharedPref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Returning when the token equals the stored one avoids registering again a device the
        // server already accepted; the default applies when nothing has been stored yet.
        String savedRegistrationId = sharedPref.getString("registration_id", "");
        if (savedRegistrationId.equals(registrationId)) {
            return;
        }
        // Without a logged-in user the token is neither sent nor stored.
        if (AppGlobal.getInstance().getLoggedUserId() == null) {
            return;
        }
        saveRegistrationId = registrationId;
        // The request is posted to the main thread's looper with zero delay, so it is built and
        // executed there rather than on the thread that invoked onNewToken.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The body carries the token plus fixed app and device type strings; a
                    // JSONException from put is only printed, which leaves the token unsent and
                    // unstored.
                    JSONObject jsonParams = new JSONObject();
                    jsonParams.put("device_token", saveRegistrationId);
                    jsonParams.put("app_type", "LmsStudent");
                    jsonParams.put("device_type", "Android");
                    // The reply goes to this service's onWebServiceReturn, which stores the token as
                    // "registration_id" once the server accepts it.
                    WebService webService = new WebService(MyFirebaseMessagingService.this,
                            "users/self/registerMobileDevice", jsonParams.toString(), "POST", 0);
                    webService.execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Both values come from the notification payload only, so a data-only message leaves them
        // null and shows no popup.
        title = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : null;
        body = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null;
        // A null or empty body skips showPopup entirely, even when a title is present.
        if (body != null && body.length() > 0) {
            showPopup();
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * The channel and the builder must use the same id, because on API 26 and later a notification
     * needs an existing channel to be shown.
     */
    private static final String CHANNEL_ID = "999999";

    /**
     * Called before every notification; creating a channel that already exists with this id does
     * not add a second one but only updates its name and description.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = String.format("%s Channel", name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    public void showPopup() {
        Random random = new Random();
        // nextInt(50001) yields 0 to 50000 inclusive. A fresh id per message keeps earlier
        // notifications on screen, while a repeated id replaces the one showing with that id.
        int notificationId = random.nextInt(50000 + 1);

        createNotificationChannel();

        // PRIORITY_MAX, sound and vibration govern devices below API 26; from API 26 the channel's
        // default importance and settings apply instead. The vibrate pattern waits 150 ms, then
        // vibrates for 500 ms.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setVibrate(new long[]{150, 500});

        // Both branches set the same icon; only the accent colour is limited to API 21 and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.rgb(153, 14, 25));
            builder.setSmallIcon(R.drawable.ic_notification);
        }
        else
        {
            builder.setSmallIcon(R.drawable.ic_notification);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public void onWebServiceReturn(JSONObject json, String url, int tag) throws JSONException {
        // getString throws JSONException when "success" is missing, and any value other than
        // "true" leaves the preference untouched, so the next onNewToken with that token sends it
        // again; commit writes synchronously.
        if (json.getString("success").equals("true")) {
            final SharedPreferences sharedPref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("registration_id", saveRegistrationId);
            editor.commit();
        }
    }
}
