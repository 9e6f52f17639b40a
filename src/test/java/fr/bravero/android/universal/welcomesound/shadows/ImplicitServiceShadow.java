/*
 * Replaces the context's service-intent check so that an intent naming neither a component nor a
 * package only logs a warning, and startService continues.
 */
package fr.bravero.android.universal.welcomesound.shadows;

import android.content.Intent;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host gap: ShadowContextImpl refuses an implicit service intent whatever the target SDK, where
 * Android below target 21 only warns (the Application's C2DM REGISTER request is implicit).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ImplicitServiceShadow extends ShadowContextImpl {

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		// An intent with a component or a package passes with no log at all. Nothing here ever
		// throws.
		if (service.getComponent() == null && service.getPackage() == null) {
			Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
		}
	}
}
