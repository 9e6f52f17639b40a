/*
 * Receives push broadcasts and passes each intent unchanged to MyIntentService for processing,
 * logging the arrival first.
 */
package fr.bravero.android.universal.welcomesound.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.bravero.android.universal.welcomesound.MyIntentService;
import fr.bravero.android.universal.welcomesound.util.Logger;

public class C2DMReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		Logger.i("C2DM", "C2DMReceiver.onReceive");

		MyIntentService.runIntentInService(context, intent);

		// Reports success to the ordered broadcast, with no result data or extras.
		setResult(Activity.RESULT_OK, null, null);
	}
}
