/*
 * Hosts the screens of one tab inside an ActivityGroup, showing one embedded activity at a time by
 * starting it through the local activity manager and making its window's decor view this group's
 * content. Three intents are kept: the first one shown, the one shown before the current, and the
 * current one; all three go into and come back from the saved instance state. replaceContentView
 * is the path for each switch: at creation, on a new intent, on back, and when a child screen such
 * as search calls it. Back goes to the child activity first, then to the one previous intent, then
 * to the main activity's quit dialog.
 */
package fr.bravero.android.universal.welcomesound.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import fr.bravero.android.universal.welcomesound.util.Logger;
import fr.bravero.android.universal.welcomesound.util.XitiCall;

public class TabActivityGroup extends ActivityGroup {

	private static final String TAG = "TabActivityGroup";
	
	/**
	 * Set by the first successful switch and never replaced; onNewIntent shows it again to return
	 * to the tab's start.
	 */
	private Intent mFirstIntent;
	
	/**
	 * One step of history: the intent that was current before the latest switch.
	 */
	private Intent mPreviousIntent;
	
	/**
	 * Its "intentId" extra holds the local activity id, which onKeyDown uses to find the live
	 * child.
	 */
	private Intent mCurrentIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null){
			mFirstIntent = savedInstanceState.getParcelable("firstIntent");
			mPreviousIntent = savedInstanceState.getParcelable("previousIntent");
			mCurrentIntent = savedInstanceState.getParcelable("currentIntent");
		}
		
		// The "tab" extra is required; it is upper-cased and looked up as an enum constant, so a
		// missing extra or a name with no constant throws.
		String tabTag = getIntent().getStringExtra("tab");
		
		WelcomeSoundActivity.Tabs tab = WelcomeSoundActivity.Tabs.valueOf(tabTag.toUpperCase());
		String xitiTag = tab.getXitiTag();
		// A null tag means this tab starts no call.
		if(xitiTag != null){
			XitiCall reportPage = new XitiCall(xitiTag);
			reportPage.start();
		}
		
		Logger.i(TAG, "TabActivityGroup.onCreate("+tabTag+") "+tab.name());
		
		Class<?> tabClass = tab.getActivityClass(); 
		
		// A restored current screen takes priority over the tab's default activity; with neither,
		// no content is set.
		if(mCurrentIntent != null){
			// Cleared first, so that showing it again keeps the restored previous intent.
			Intent currentIntent = mCurrentIntent;
			mCurrentIntent = null;
			replaceContentView(tabTag, currentIntent);
		}else if(tabClass != null){
			Intent intent = new Intent(getApplicationContext(), tabClass);
			replaceContentView(tabTag, intent);
		}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		
		Logger.i("TEST", "onNewIntent");
		
		// Returns to the first screen under the new intent's tab id; before anything has been
		// shown the new intent is ignored.
		if(mFirstIntent != null){
			String tab = intent.getStringExtra("tab");
			replaceContentView(tab, mFirstIntent);
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// Intents are Parcelable, so they can be stored whole in the bundle; null fields are
		// stored as null.
		outState.putParcelable("firstIntent", mFirstIntent);
		outState.putParcelable("previousIntent", mPreviousIntent);
		outState.putParcelable("currentIntent", mCurrentIntent);

		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Stores focusedView in the intent itself as "intentId", moves the current intent to the
	 * previous slot, starts the activity under that id and shows its window. It returns true after
	 * a switch, and false from the early return without changing the screen.
	 */
	public boolean replaceContentView(String focusedView, Intent intent) {
		
		Logger.i(TAG, "replaceContentView("+focusedView+", "+intent);
		
		intent.putExtra("intentId", focusedView);
		
		if (mCurrentIntent != null){
			if (mPreviousIntent != null && mPreviousIntent.getComponent().getShortClassName() == mCurrentIntent.getComponent().getShortClassName())
				return false;
			// A clone is stored, so extras later put on the current intent do not reach the saved
			// previous one.
			mPreviousIntent = (Intent) mCurrentIntent.clone();
			Logger.i("TabActivityGroup","Setting last activity to " + mCurrentIntent.toString());
		}
		
		// The id given to the local activity manager is focusedView, the same value just stored as
		// "intentId".
		Window window = getLocalActivityManager().startActivity(focusedView, intent);
		FrameLayout frameLayout = (FrameLayout)window.getDecorView();
		
		mCurrentIntent = intent;

		// Only the first switch sets this, so later switches never change the tab's start screen.
		if(mFirstIntent == null){
			mFirstIntent = mCurrentIntent;
		}
		
		setContentView(frameLayout);
		
	    ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(frameLayout.getWindowToken(), 0);
	    
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		Logger.i("onKeyDown", "onKeyDown "+this.getLocalClassName());
		
		// If back key was hit
		if (mCurrentIntent != null && keyCode == KeyEvent.KEYCODE_BACK) {
			String intentId = mCurrentIntent.getStringExtra("intentId");
			Activity currentActivity = getLocalActivityManager().getActivity(intentId);
			
			// The child gets the key first; TopsActivity, for one, consumes back itself to open
			// the quit dialog.
			if (currentActivity != null && currentActivity.onKeyDown(keyCode, event)) {
				return true;
			}
			
			if (mPreviousIntent != null) {
				// Back shows the previous screen, hosted under the fixed id "current"; it is
				// used once, so the next back goes further.
				boolean replaced = replaceContentView("current", mPreviousIntent);
				mPreviousIntent = null;
				return replaced;
			}
		}else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			return true;
		}

        // With no previous screen left, back asks the main activity to show the quit dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

        	// The group's parent must be WelcomeSoundActivity; this is also reached on back when
        	// no screen has been shown.
        	WelcomeSoundActivity main = (WelcomeSoundActivity) this.getParent();
        	main.showDialog(WelcomeSoundActivity.DIALOG_QUIT_APPLICATION);
        }
        
		// Back and search are handled; other keys go on to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Tells child screens whether back has a screen to return to.
	 */
	public boolean hasPreviousIntent() {
		
		return (mPreviousIntent != null);
	}
	
}
