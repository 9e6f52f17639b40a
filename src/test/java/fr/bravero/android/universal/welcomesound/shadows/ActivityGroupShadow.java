/*
 * Makes getCurrentActivity of any ActivityGroup answer from its LocalActivityManager, the child it
 * actually shows. Extending ParentActivityShadow keeps that shadow's getParent behaviour for
 * groups as well.
 */
package fr.bravero.android.universal.welcomesound.shadows;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host gap: ShadowActivityGroup answers getCurrentActivity() from a field that only tests set,
 * not from the group's LocalActivityManager. It replaces that shadow, keeping getParent's fix.
 */
@Implements(ActivityGroup.class)
public class ActivityGroupShadow extends ParentActivityShadow {

	@Implementation
	protected Activity getCurrentActivity() {
		return ((ActivityGroup) realActivity).getLocalActivityManager().getCurrentActivity();
	}
}
