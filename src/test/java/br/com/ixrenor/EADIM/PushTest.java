/*
 * Drives the Firebase messaging service directly under Robolectric to check both of its entry
 * points. A hand-built RemoteMessage from message() goes to onMessageReceived, and the shadow
 * NotificationManager shows whether anything was posted and on which channel. onNewToken is
 * checked against the stub server's device list after a login through Steps. The "registration_id"
 * preference is the signal that a registration round trip has finished.
 */
package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.ixrenor.EADIM.Notification.MyFirebaseMessagingService;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** A message as FCM hands it to the service: its payload in a Bundle. */
    private static RemoteMessage message(String... pairs) {
        // Every message carries a sender and a message id. The varargs are read as key, value
        // pairs, so "a","1","b","2" adds two extras, and an odd count fails with an index error on
        // the last key.
        Bundle bundle = new Bundle();
        bundle.putString("from", "1234567890");
        bundle.putString("google.message_id", "0:1");
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void aNotificationPayloadIsPostedAndADataOnlyMessageIsNot() {
        Context context = RuntimeEnvironment.getApplication();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = context.getSystemService(NotificationManager.class);

        // The message has only a custom data key and none of the notification keys, so the
        // notification list must stay empty.
        service.onMessageReceived(message("aviso", "novo-curso"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // The "gcm.n.e" flag and the "gcm.notification." keys are how FCM carries a notification
        // part inside the Bundle, so RemoteMessage sees a title and body here.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.notification.title", "Nova aula",
                "gcm.notification.body", "A aula Laços de repetição foi liberada."));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        // The notification must go to channel "999999", and that channel must exist with the app
        // name as its label, so the service has to create the channel before it posts.
        assertEquals("999999", posted.getChannelId());
        assertEquals(context.getString(R.string.app_name), manager.getNotificationChannel("999999").getName().toString());
        assertEquals("Nova aula", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A aula Laços de repetição foi liberada.", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aNewTokenOfTheLoggedUserIsRegisteredOnce() throws Exception {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        SharedPreferences prefs = main.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        service.onNewToken("fcm-token-1");
        // Registration is asynchronous. The token appears in the preferences only once the service
        // has stored it, so the test waits for that before it reads the stub's device list.
        Device.idleUntil(() -> "fcm-token-1".equals(prefs.getString("registration_id", "")));
        JSONArray devices = StubServer.account("maria@example.com").getJSONArray("devices");
        assertEquals(1, devices.length());
        assertEquals("fcm-token-1", devices.getJSONObject(0).getString("device_token"));
        assertEquals("LmsStudent", devices.getJSONObject(0).getString("app_type"));
        assertEquals("Android", devices.getJSONObject(0).getString("device_type"));

        // the same token is not sent again, a new one is
        devices.remove(0);
        service.onNewToken("fcm-token-1");
        service.onNewToken("fcm-token-2");
        Device.idleUntil(() -> "fcm-token-2".equals(prefs.getString("registration_id", "")));
        devices = StubServer.account("maria@example.com").getJSONArray("devices");
        assertEquals(1, devices.length());
        assertEquals("fcm-token-2", devices.getJSONObject(0).getString("device_token"));
    }
}
