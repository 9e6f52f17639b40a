/*
 * Sends C2DM broadcasts through the app's receiver and intent service, then checks the results:
 * the registration id reaching the web service, and a message notification whose content intent
 * either opens a product or leaves the screen alone. push() broadcasts, idles the main looper so
 * the receiver runs, then takes the service intent it started and runs MyIntentService on it
 * directly.
 */
package fr.bravero.android.universal.welcomesound.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import fr.bravero.android.universal.welcomesound.AppTest;
import fr.bravero.android.universal.welcomesound.MyIntentService;
import fr.bravero.android.universal.welcomesound.R;
import fr.bravero.android.universal.welcomesound.WelcomeSoundApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.WebServiceStub;

public class PushTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Google's push service hands a broadcast to the app, which passes it to its service. */
	private void push(Intent broadcast) {
		// C2DM broadcasts carry the app's package name as their category, so it is added here.
		app.sendBroadcast(broadcast.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Implicit service intents have no component, so the loop skips them until it reaches the
		// explicit intent the receiver started.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (started.getComponent() == null); // the Application's REGISTER request comes first
		// The service is built and handleIntent is called directly, so the work runs synchronously
		// on the test thread.
		Robolectric.buildIntentService(MyIntentService.class, started).create().handleIntent();
	}

	private Notification message(String text, String action) {
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", text).putExtra("action", action));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each test posts a single message, so the first notification is the one just made.
		return shadowOf(manager).getAllNotifications().get(0);
	}

	@Test
	public void theRegistrationIdReachesTheService() {
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
		// The registration id reaches the stub asynchronously, hence the wait.
		waitFor(() -> "reg-42".equals(WebServiceStub.registrationId()));
	}

	@Test
	public void aMessageNotificationOpensItsProduct() {
		launch();
		// Waiting for the five Top rows lets the launch sync end before the notification arrives.
		waitFor(() -> ((TopsActivity) screen()).getListAdapter().getCount() == 5);
		Notification notification = message("Nouveau : Zone industrielle", "g2001");
		assertEquals("Nouveau : Zone industrielle", shadowOf(notification).getContentText());
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());

		// The notification's saved intent is delivered as a new intent, as a tap would deliver it.
		// Its action g2001 names the product to open.
		controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(screen() instanceof ProductActivity);
		assertEquals("Zone industrielle", text(screen(), R.id.title));
	}

	@Test
	public void aHomeMessageLeavesTheScreenAsItIs() {
		launch();
		// The home action is expected to leave the current Top screen in place.
		Notification notification = message("Bonjour", WelcomeSoundApplication.NOTIF_ACTION_HOME);
		controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(screen() instanceof TopsActivity);
	}
}
