/*
 * On the first getTabHost call, binds the group's view.TabHost to this group's
 * LocalActivityManager.
 */
package fr.bravero.android.universal.welcomesound.activity;

import android.app.ActivityGroup;

import fr.bravero.android.universal.welcomesound.view.TabHost;

/**
 * An activity group whose content view holds a view.TabHost (android:id/tabhost).
 */
public class TabActivity extends ActivityGroup {

	private TabHost mTabHost;

	public TabHost getTabHost() {
		// The host is looked up once. The content view must already be set, or the lookup finds
		// nothing.
		if (mTabHost == null) {
			mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			mTabHost.setup(getLocalActivityManager());
		}
		return mTabHost;
	}
}
