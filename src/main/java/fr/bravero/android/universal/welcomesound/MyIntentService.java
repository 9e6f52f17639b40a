/*
 * Receives C2DM broadcasts that runIntentInService reroutes here, on the IntentService worker
 * thread, and branches on the action. A registration result hands the new registration id to
 * SubscribeNotificationDiscovery, or logs the error. A received message becomes a status bar
 * notification; tapping it reopens WelcomeSoundActivity with the message's action extra. Any other
 * action is ignored.
 */
package fr.bravero.android.universal.welcomesound;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import fr.bravero.android.universal.welcomesound.activity.WelcomeSoundActivity;
import fr.bravero.android.universal.welcomesound.util.Logger;
import fr.bravero.android.universal.welcomesound.util.SubscribeNotificationDiscovery;

/**
 * Handles the C2DM broadcasts passed on by C2DMReceiver: sends the registration id to the server
 * and shows the pushed messages as notifications.
 */
public class MyIntentService extends IntentService {

	private static final String TAG = "MyIntentService";

	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** Id of the push notification; a new message replaces the previous one. */
	private static final int NOTIFICATION_ID = 1;

	public MyIntentService() {
		super("MyIntentService");
	}

	/**
	 * Passes a C2DM broadcast on to this service.
	 */
	public static void runIntentInService(Context context, Intent intent) {
		// The copy keeps the broadcast's action and extras, so onHandleIntent can still branch on
		// the C2DM action; only the target component changes.
		Intent service = new Intent(intent);
		service.setClass(context, MyIntentService.class);
		context.startService(service);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		Logger.i(TAG, "onHandleIntent " + action);

		// An intent with neither action is dropped, logged only by the line above.
		if (ACTION_REGISTRATION.equals(action)) {
			handleRegistration(intent);
		} else if (ACTION_RECEIVE.equals(action)) {
			handleMessage(intent);
		}
	}

	private void handleRegistration(Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");

		// When both extras are missing, nothing is sent or logged.
		if (registrationId != null) {
			Logger.i(TAG, "Registered: " + registrationId);
			// This runs on the worker thread, so a blocking send does not hold up the main thread.
			new SubscribeNotificationDiscovery().send(null, true, registrationId);
		} else if (error != null) {
			Logger.e(TAG, "Registration error: " + error);
		}
	}

	@SuppressWarnings("deprecation")
	private void handleMessage(Intent intent) {
		String message = intent.getStringExtra("message");
		String messageAction = intent.getStringExtra("action");
		Logger.i(TAG, "Message received: " + message + " (action " + messageAction + ")");

		Context context = getApplicationContext();

		// Tapping the notification brings the running activity back through onNewIntent
		Intent activityIntent = new Intent(context, WelcomeSoundActivity.class);
		// The pushed "action" extra passes to the activity unchanged, and may be null.
		activityIntent.putExtra("action", messageAction);
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// With request code 0, every message maps to the same PendingIntent. FLAG_UPDATE_CURRENT
		// replaces its extras, so the single notification always opens with the latest action.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Auto-cancel removes the notification once it is tapped. getNotification is the
		// deprecated builder call, hence the suppression above.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_ic_notif)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setTicker(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.getNotification();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id makes each message replace the previous one instead of stacking.
		manager.notify(NOTIFICATION_ID, notification);
	}
}
