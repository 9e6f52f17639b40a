/*
 * Makes getParent try the stock shadow first and fall back to the framework's own parent field.
 * ActivityGroupShadow builds on this class.
 */
package fr.bravero.android.universal.welcomesound.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host gap: ShadowActivity.getParent() ignores the parent that an ActivityGroup's
 * LocalActivityManager gives its child activities; fall back to the activity's mParent.
 */
@Implements(Activity.class)
public class ParentActivityShadow extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		// mParent is read by reflection, so the lookup depends on the framework keeping that field
		// name.
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
