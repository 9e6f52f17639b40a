/*
 * Replaces the SDK sandbox check, marked as outside the public SDK, so that
 * isSdkSandboxActivityIntent returns false for every context and intent, a null context included.
 * The check then never stops LocalActivityManager.startActivity.
 */
package fr.bravero.android.universal.welcomesound.shadows;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host gap: LocalActivityManager.startActivity reaches this check with a null context under
 * Robolectric and fails; no intent of the app is for the SDK sandbox.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class SdkSandboxShadow {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
