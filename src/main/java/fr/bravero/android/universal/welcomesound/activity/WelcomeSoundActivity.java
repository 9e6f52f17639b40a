/*
 * Shows an animated splash, builds one tab per Tabs constant, checks the SIM, Wi-Fi and network
 * state at launch, and starts background HTTP threads whose results reach the UI thread through
 * mHandler. A repeating timer task restarts the server-status, profile and prospect threads each
 * period; their answers can show blocking dialogs or trigger the flip away from the splash.
 * GetProductsThread downloads the catalogue and mirrors it into the Categories and Products
 * provider tables, stamping each written row with one sync date and deleting rows that still carry
 * an older stamp. The flip has two halves: applyRotation turns the container 0 to 90 degrees, then
 * DisplayNextView or DisplayPromoView posts SwapViews, which swaps visibility and turns -90 to 0.
 * DISPLAY_PROMO, set by IsProspectThread, decides whether the first flip lands on the promo view,
 * which flips on to the tabs 3000 ms later.
 */
package fr.bravero.android.universal.welcomesound.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fr.bravero.android.universal.welcomesound.R;
import fr.bravero.android.universal.welcomesound.WelcomeSoundApplication;
import fr.bravero.android.universal.welcomesound.anim.Rotate3dAnimation;
import fr.bravero.android.universal.welcomesound.provider.WelcomeSound;
import fr.bravero.android.universal.welcomesound.util.AsyncBitmapLoader;
import fr.bravero.android.universal.welcomesound.util.HttpGetThread;
import fr.bravero.android.universal.welcomesound.util.Logger;
import fr.bravero.android.universal.welcomesound.util.XitiCall;
import fr.bravero.android.universal.welcomesound.view.TabHost;

import java.io.File;
import java.io.FileFilter;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeSoundActivity extends TabActivity
{
	//------------------------------------------------------------------------------
	//BEG------------------------------------------------------------------ Enum ---
	public enum Tabs {
		/**
		 * Ids follow declaration order, the order the tabs are added in.
		 */
		TOP(0, TopsActivity.class),
		/**
		 * CATEGORIES is the only constant given a tag, so getXitiTag returns null for TOP, SEARCH
		 * and USER.
		 */
		CATEGORIES(1, CategoriesActivity.class, "Catalogue::ListeCategories"),
		SEARCH(2, SearchActivity.class),
		USER(3, UserActivity.class);

		public final int id;
		private final Class<?> activityClass;
		private final String xitiTag;

		Tabs(int id, Class<?> activityClass, String xitiTag) {
			this.id = id;
			this.activityClass = activityClass;
			this.xitiTag = xitiTag;
		}

		/**
		 * Leaves xitiTag null; callers of getXitiTag must handle that.
		 */
		Tabs(int id, Class<?> activityClass) {
			this.id = id;
			this.activityClass = activityClass;
			this.xitiTag = null;
		}

		Tabs(int id) {
			this.id = id;
			this.activityClass = null;
			this.xitiTag = null;
		}

		public String getXitiTag() {
			return xitiTag;
		}

		/**
		 * registerTab does not read this; each tab it adds hosts TabActivityGroup instead.
		 */
		public Class<?> getActivityClass() {
			return activityClass;
		}
	}
	//END----------------------------------------------------------------- Enum ---

	//------------------------------------------------------------------------------
	//BEG--------------------------------------------------------- Private Final ---
	private final class DisplayNextView implements Animation.AnimationListener {

		/**
		 * Passed on unchanged to SwapViews; every caller of applyRotation in this class passes -1.
		 */
		private final int mPosition;

		private DisplayNextView(int position) {
			mPosition = position;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// With the promo showing, the swap pair is (tab host, promo), so position -1 hides the
			// promo and shows the tabs; otherwise the default pair hides the splash and shows the
			// tabs.
			if (mPromoView.getVisibility() == View.VISIBLE) {
				mContainer.post(new SwapViews(mPosition, mTabHost, mPromoView));
			} else {
				mContainer.post(new SwapViews(mPosition));
			}

			// Saved by onSaveInstanceState, so a recreated activity hides the splash at once in
			// onCreate instead of replaying the flip.
			isSplashFinished = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
	//END----------------------------------------------------- Private Final ---

	//------------------------------------------------------------------------------
	//BEG---------------------------------------------------- Private Final Inner ---
	private final class DisplayPromoView implements Animation.AnimationListener {
		private final int mPosition;

		private DisplayPromoView(int position) {
			mPosition = position;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// With position -1 this pair hides the splash and shows the promo view.
			mContainer.post(new SwapViews(mPosition, mPromoView, mSplashScreen));
			// Cleared so the next applyRotation attaches DisplayNextView, which then sees the
			// promo visible and swaps it for the tab host.
			DISPLAY_PROMO = false;

			// Close the promo view after 3000ms.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Second flip, from the promo view to the tabs.
					applyRotation(-1, 0, 90);
				}
			}, 3000);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
	//END----------------------------------------------------- Private Final ---

	private static String TAG = "WelcomeSoundActivity";

	/**
	 * Created in onCreate; stopActivity interrupts it on stop and destroy but not on pause, and
	 * nothing else restarts it.
	 */
	protected GetProductsThread mProductsThread;

	private TabHost mTabHost;

	private RelativeLayout mSplashScreen;
	private RelativeLayout mPromoView;
	private ImageView mSpinner;
	/**
	 * Restored from the saved bundle in onCreate before the splash is shown or hidden.
	 */
	private boolean isSplashFinished = false;
	private ViewGroup mContainer;

	private ContentResolver mContentResolver;
	private Context mContext;

	/**
	 * These three threads are created up front; the timer task replaces any that have TERMINATED,
	 * since a Thread can be started only once.
	 */
	protected GetProfileThread mProfileThread = new GetProfileThread();
	protected IsProspectThread mIsProspectThread = new IsProspectThread();
	protected ServerStatusThread mServerStatusThread = new ServerStatusThread();

	private String mCachePath;

	/**
	 * Null means no schedule is active; startProfileTask checks both for null, so the calls from
	 * onCreate, onStart and onResume schedule the task only once.
	 */
	protected Timer mProfileTimer;
	protected TimerTask mProfileTask;

	/**
	 * Static, so it is shared across activity instances. IsProspectThread sets it on a worker
	 * thread and applyRotation reads it on the UI thread when choosing the animation listener.
	 */
	public static boolean DISPLAY_PROMO = false;

	/**
	 * Written by ServerStatusThread before it posts DIALOG_SERVICE_MESSAGE; onCreateDialog reads
	 * it as the dialog text.
	 */
	protected String mServerMessage;

	//------------------------------------------------------------------------------
	//BEG------------------------------------------------------------ Public ---
	public static final int DIALOG_QUIT_APPLICATION = 1;
	//END-------------------------------------------------------- Public ---

	//------------------------------------------------------------------------------
	//BEG------------------------------------------------------------- Static ---
	private static final int CONNECTIVITY_STATUS_OK = 0;
	/**
	 * getConnectivityStatus returns one of these four values; onCreate maps each non-OK value to
	 * the dialog id of the same name.
	 */
	private static final int CONNECTIVITY_STATUS_NON_BYTEL_PHONE = 1;
	private static final int CONNECTIVITY_STATUS_WIFI_ENABLED = 2;
	private static final int CONNECTIVITY_STATUS_NO_CONNECTION = 3;

	/**
	 * While false, haveConnectivity treats a roaming network as no connection.
	 */
	private static final boolean ALLOW_ROAMING = false;
	/**
	 * Used with String.matches, so the whole SIM operator string has to match the pattern, not
	 * just a part of it.
	 */
	private static final String AUTHORIZED_SIM = "(208(20|21|88))|310260";

	/**
	 * Values of the "status" field of the get_profile JSON, switched on in GetProfileThread.
	 */
	private static final int PROFILE_STATUS_OK = 200;
	private static final int PROFILE_STATUS_INVALID_XML = 201;
	private static final int PROFILE_STATUS_UNKNOWN_ACCOUNT = 202;
	private static final int PROFILE_STATUS_INVALID_PHONE_NUMBER = 203;
	private static final int PROFILE_STATUS_INVALID_UID = 204;

	private static final int PROFILE_STATUS_UNKNOWN_ERROR = 205;

	private static final int PROFILE_STATUS_PREPAID_ABO = 206;


	//END---------------------------------------------------------- Static ---
	//------------------------------------------------------------------------------
	//BEG--------------------------------------------------------------- DIALOGS ---
	private static final int DIALOG_CONNECTIVITY_STATUS_NON_BYTEL_PHONE = 2;
	/**
	 * Dialog ids for showDialog; they start at 2 so they stay distinct from the public
	 * DIALOG_QUIT_APPLICATION (1).
	 */
	private static final int DIALOG_CONNECTIVITY_STATUS_WIFI_ENABLED = 3;
	private static final int DIALOG_CONNECTIVITY_STATUS_NO_CONNECTION = 4;

	private static final int DIALOG_SERVICE_NOT_AVAILABLE = 5;

	private static final int DIALOG_PROFILE_STATUS_PREPAID_ABO = 6;
	private static final int DIALOG_UPDATE_APPLICATION = 7;
	private static final int DIALOG_SERVICE_MESSAGE = 8;
	//END----------------------------------------------------------------DIALOGS ---

	private boolean mIsFirstRun = false;

	/**
	 * Writes into the "categories" cache folder, which GetProductsThread.clearCache("categories")
	 * later prunes.
	 */
	private AsyncBitmapLoader mBitmapLoader;

	/**
	 * Built during field initialisation on the UI thread, so Runnables posted here from worker or
	 * Timer threads run on the UI thread, where views and showDialog may be used.
	 */
	private final Handler mHandler = new Handler();

	//------------------------------------------------------------------------------
	//BEG-------------------------------------------------------------- Inherit ---
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Must be read before the splash visibility check below.
		if (savedInstanceState != null) {
			isSplashFinished = savedInstanceState.getBoolean("isSplashFinished");
		}

		Logger.i("TEST", "Display splash "+ !isSplashFinished);
		mContext = getApplicationContext();
		mContentResolver = getContentResolver();

		// A process-wide static setting that applies to every HttpURLConnection, not only to this
		// activity's requests.
		HttpURLConnection.setFollowRedirects(true);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mSpinner = (ImageView) findViewById(R.id.spinner);
		// The spinner's background is a frame animation, which only plays once start() is called
		// on it.
		mSpinner.setBackgroundResource(R.drawable.ic_loading_splash);
		AnimationDrawable frameAnim = (AnimationDrawable) mSpinner.getBackground();
		frameAnim.start();

		mTabHost = getTabHost();
		for (Tabs currentEnum : Tabs.values()) {
			// Tabs are added in the order of Tabs.values(), which is also the order of their ids.
			registerTab(currentEnum.id, currentEnum.name().toLowerCase());
		}

		// is this the application first run?
		Cursor categoryCursor = mContentResolver.query(WelcomeSound.Categories.CONTENT_URI, new String[] { BaseColumns._ID }, null, null, null);
		// An empty Categories table marks a first run. Then the profile response does not end the
		// splash; parseCategories does so after the first category is stored.
		mIsFirstRun = categoryCursor.getCount() == 0;
		categoryCursor.close();

		// Check the connectivity status of the user.
		int status = getConnectivityStatus();
		// Each non-OK status shows a dialog whose confirm button finishes the activity. The
		// tracking call and the update check start only when the status is OK.
		switch (status) {
		case CONNECTIVITY_STATUS_NON_BYTEL_PHONE:
			showDialog(DIALOG_CONNECTIVITY_STATUS_NON_BYTEL_PHONE);
			break;

		case CONNECTIVITY_STATUS_WIFI_ENABLED:
			showDialog(DIALOG_CONNECTIVITY_STATUS_WIFI_ENABLED);
			break;

		case CONNECTIVITY_STATUS_NO_CONNECTION:
			showDialog(DIALOG_CONNECTIVITY_STATUS_NO_CONNECTION);
			break;

		default:
			(new XitiCall("Launch::ServiceAccessible")).start();
			(new UpdateNotifier()).start();
			break;
		}

		mPromoView = (RelativeLayout) findViewById(R.id.screen_promo);
		mContainer = (ViewGroup) findViewById(R.id.container);
		mSplashScreen = (RelativeLayout) findViewById(R.id.splash);

		// After a restore the splash is already finished, so the tab host is shown directly
		// without a flip.
		if (isSplashFinished) {
			mSplashScreen.setVisibility(View.GONE);
			mTabHost.setVisibility(View.VISIBLE);
		}

		// Starts the periodic server-status, profile and prospect polling; onStart and onResume
		// call this again, and the null checks keep it to one schedule.
		startProfileTask();
		mCachePath = mContext.getCacheDir().toString();
		// The bitmap cache lives under the app cache dir; clearCache prunes this same "categories"
		// folder.
		mBitmapLoader = new AsyncBitmapLoader(mCachePath + File.separator + "categories");

		// The catalogue sync runs on every creation, whatever connectivity status was found above.
		mProductsThread = new GetProductsThread();
		mProductsThread.start();
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		Logger.i("TEST", "onNewIntent " + newIntent.getExtras());

		Bundle extras = newIntent.getExtras();

		// Any "action" value other than "home", a missing one included, is taken as a tone guid
		// and opened as a product page.
		if (extras != null) {
			String action = extras.getString("action");
			if (!"home".equals(action)) {
				Log.i(TAG, "product " + action);
				Intent intent = new Intent(getApplicationContext(), ProductActivity.class);
				intent.putExtra("tone_guid", action);
				// The category id is read from the intent that first launched the activity, not
				// from newIntent, and is -1 when absent.
				intent.putExtra("category_id", getIntent().getLongExtra("category_id", -1));
				
				// The cast holds because registerTab makes every tab host a TabActivityGroup. The
				// content is keyed "product/" plus the guid.
				Logger.i("TEST", "GetCurrentActivity " + getCurrentActivity());
				((TabActivityGroup) getCurrentActivity()).replaceContentView("product/" + action, intent);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isSplashFinished", isSplashFinished);
		super.onSaveInstanceState(outState);		
	}

	/**
	 * Setup a new 3D rotation on the container view.
	 *
	 * @param position above -1 to show the second view of the swap, -1 to show the first one
	 * @param start the start angle at which the rotation must begin
	 * @param end the end angle of the rotation
	 */
	void applyRotation(int position, float start, float end) {
		// Find the center of the container
		final float centerX = mContainer.getWidth() / 2.0f;
		// The rotation pivots on the container centre; SwapViews recomputes the same centre for
		// the second half.
		final float centerY = mContainer.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
		rotation.setDuration(500);
		// Fill-after keeps the container at the end angle, edge-on at 90 degrees, until the
		// listener has posted SwapViews.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		// Promo mode makes the first flip land on the promo view; DisplayPromoView then clears the
		// flag so the next flip lands on the tabs.
		if (DISPLAY_PROMO) {
			rotation.setAnimationListener(new DisplayPromoView(position));
		} else {
			rotation.setAnimationListener(new DisplayNextView(position));
		}

		mContainer.startAnimation(rotation);
	}

	/**
	 * Calling if activity is stoped or paused
	 * @param event event doing the action (when pause or stop)
	 */
	protected void stopActivity(String event)
	{
		//Do nothing if called by an onPause(), do something for other out
		if (!"onPause".equals(event)) {
			//should be ok only to stop activity
			if(mProductsThread != null) {
				// GetProductsThread checks isInterrupted between categories and products, so an
				// interrupted sync leaves last_update unchanged and runs in full on the next
				// creation.
				mProductsThread.interrupt();
			}
		}
		// The polling stops on pause too; onStart and onResume reschedule it.
		stopProfileTask();
		((WelcomeSoundApplication) getApplication()).stopStreaming();
	}

	protected void startProfileTask()
	{
		if (mProfileTimer == null) { 
			mProfileTimer = new Timer();
		}
		
		if (mProfileTask == null) {
			// Runs on the Timer's own thread, once at start and then every period; UI work is
			// posted to mHandler by the threads it starts.
			mProfileTask = new TimerTask() {	
				public void run() {
					try {
						// A thread can be started only once: a finished one is replaced first.
						if (mServerStatusThread.getState() == Thread.State.TERMINATED) {
							mServerStatusThread = new ServerStatusThread();
						}
						// Only NEW and RUNNABLE lead to start(); a thread that is BLOCKED or
						// WAITING is left alone for this tick.
						Thread.State serverStatusState = mServerStatusThread.getState();
						// NEW starts it. A still-RUNNABLE thread makes start() throw, and the
						// catch below swaps in a fresh instance that the next tick starts.
						if (serverStatusState == Thread.State.RUNNABLE ||
								serverStatusState == Thread.State.NEW) {
								//first run
							mServerStatusThread.start();
						}
					} catch (IllegalThreadStateException e) {
						mServerStatusThread = new ServerStatusThread();
					}

					// Each of the three threads is restarted with the same pattern: replace it if
					// TERMINATED, start it if NEW, and on IllegalThreadStateException put a fresh
					// instance in place for the next tick.
					Logger.i(TAG, "----- Profile TASK Run ----");
					try {
						if (mProfileThread.getState() == Thread.State.TERMINATED) {
							mProfileThread = new GetProfileThread();
						}
						Thread.State profileState = mProfileThread.getState();
						if (profileState == Thread.State.RUNNABLE ||
							profileState == Thread.State.NEW) {
							//first run
							mProfileThread.start();
						}
					} catch (IllegalThreadStateException e) {
						mProfileThread = new GetProfileThread();
					}

					try {
						if (mIsProspectThread.getState() == Thread.State.TERMINATED) {
							mIsProspectThread = new IsProspectThread();
						}
						Thread.State isProspectState = mIsProspectThread.getState();
						if (isProspectState == Thread.State.RUNNABLE ||
							isProspectState == Thread.State.NEW) {
							//first run
							mIsProspectThread.start();
						}
					} catch (IllegalThreadStateException e) {
						mIsProspectThread = new IsProspectThread();
					}
				}
			};
			// The period constant is in seconds, so a value of 30 would mean a tick every 30000
			// ms; the first run starts at once.
			mProfileTimer.schedule(mProfileTask, 0L, WelcomeSoundApplication.GET_PROFILE_SCHEDULE_PERIOD * 1000L);
		}
	}

	protected void stopProfileTask()
	{
		if (mProfileTask != null) { 
			// A cancelled TimerTask or Timer cannot be scheduled again, so both are nulled and
			// startProfileTask builds new ones.
			mProfileTask.cancel();
			mProfileTask = null;
		}

		if (mProfileTimer != null) { 
			mProfileTimer.cancel();
			mProfileTimer = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		startProfileTask();
	}

	@Override
	protected void onResume() {
		super.onResume();

		startProfileTask();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The "onPause" marker keeps the products sync running through a pause; onStop and
		// onDestroy pass null, which interrupts it.
		stopActivity("onPause");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		stopActivity(null);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		stopActivity(null);
	}

	/**
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.i("onKeyDown", "onKeyDown " + getLocalClassName());

		boolean continueToNextHandler = true;
		// Returns false only for volume up and down; every other key returns true, and
		// super.onKeyDown is never called.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				continueToNextHandler = false;
				break;
		}

		return continueToNextHandler;
	}
	//END-------------------------------------------------------------- Inherit ---

	//------------------------------------------------------------------------------
	//BEG--------------------------------------------------------------- Private ---

	private boolean haveConnectivity()
	{
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo network = connManager.getActiveNetworkInfo();

		// Requires an active network that reports connected and, while ALLOW_ROAMING is false, is
		// not roaming.
		return network != null && network.isConnected() && (ALLOW_ROAMING || ! network.isRoaming());
	}

	private int getConnectivityStatus()
	{
		// Checks run in order and the first failure wins: SIM operator, then Wi-Fi enabled, then a
		// live connection. Dev mode skips them all and reports OK.
		int connectivityStatus = CONNECTIVITY_STATUS_OK;

		// En mode développement, on ne bloque pas l'application
		if (! WelcomeSoundApplication.isDevMode()) {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// getSimOperator gives the SIM's MCC and MNC as one digit string, which has to match
			// AUTHORIZED_SIM as a whole.
			if (! telephonyManager.getSimOperator().matches(AUTHORIZED_SIM) ) {
				connectivityStatus = CONNECTIVITY_STATUS_NON_BYTEL_PHONE;
			} else {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				// Wi-Fi only needs to be switched on, not connected, to give WIFI_ENABLED.
				if (wifiManager.isWifiEnabled()) {
					connectivityStatus = CONNECTIVITY_STATUS_WIFI_ENABLED;
				} else if (! haveConnectivity()) {
					connectivityStatus = CONNECTIVITY_STATUS_NO_CONNECTION;
				}
			}
		}
		return connectivityStatus;
	}
	//END--------------------------------------------------------- Private ---

	public void registerTab(int aId, String aContent)
	{
		String packageName = getApplication().getPackageName();
		Intent theIntent = new Intent(getApplicationContext(), TabActivityGroup.class);
		// TabActivityGroup is told which tab it hosts through the "tab" extra, which holds the
		// lowercased enum name.
		theIntent.putExtra("tab", aContent);

		Resources res = getResources();
		TabHost.TabSpec ts = mTabHost.newTabSpec(aContent);

		// The icon is looked up by name, for example "tab_search" for SEARCH. If no such drawable
		// exists, getIdentifier returns 0 and getDrawable throws Resources.NotFoundException.
		ts.setIndicator(
			res.getDrawable(
				res.getIdentifier(
					packageName + ":drawable/tab_" + aContent,
					null,
					null
				)
			)
		)
			.setContent(theIntent)
		;

		mTabHost.addTab(ts);
	}
	//------------------------------------------------------------------------------
	//BEG-------------------------------------------------------- Private Inner ---
	private class IsProspectThread extends HttpGetThread
	{
		/**
		 * Any exception, JSON errors included, is logged, and DISPLAY_PROMO is left unchanged.
		 */
		@Override
		public void run() {
			try {
				String responseBilling = getUriContents("//billing.example/android/WelcomeSoundV2/doo/is_prospect/");

				Logger.i("TEST", responseBilling);
				if (responseBilling != null && responseBilling.length() != 0 && !isInterrupted()) {
					JSONObject json = new JSONObject(responseBilling);
					int isProspect = json.getInt("isProspect");

					// This only ever sets the flag; DisplayPromoView clears it after the promo has
					// been shown.
					if (isProspect == 1) { //prospect user
						Logger.i(TAG, "user is prospect");
						DISPLAY_PROMO = true;
					}
				}
			} catch(Exception e) {
				Log.e(TAG, "run() exception", e);
			}
		}
	}

	private class ServerStatusThread extends HttpGetThread
	{
		@Override
		public void run() {
			try {
				String responseServerStatus = getUriContents("//content.example/android/WelcomeSoundV2/doo/get_server_status/");

				if (responseServerStatus != null && responseServerStatus.length() != 0 && !isInterrupted()) {
					JSONObject jsonStatus = new JSONObject(responseServerStatus);
					// getString throws if "statusMessage" is missing, and the catch below logs it.
					mServerMessage = jsonStatus.getString("statusMessage");
					
					// A non-empty message shows a dialog on the UI thread whose confirm button
					// finishes the activity.
					if (! mServerMessage.equals("") ) {
						//show dialog if message present
						mHandler.post(new Runnable() {
								public void run() {
									(new XitiCall("Launch::IndisponibiliteTemporaire")).start();
									showDialog(DIALOG_SERVICE_MESSAGE);
								}
							});
					}
				}
			} catch(Exception e) {
				Log.e(TAG, "run() exception", e);
			}
		}
	}

	private class GetProfileThread extends HttpGetThread
	{
		@Override
		public void run() {
			try {
				String response = getUriContents("//content.example/android/WelcomeSoundV2/doo/get_profile/");

				// Null, empty or interrupted responses are ignored until the next timer tick.
				if (response != null && response.length() != 0 && !isInterrupted()) {
					JSONObject json = new JSONObject(response);
					int status = json.getInt("status");
					
					//hide spinner
					if (! mIsFirstRun && mSplashScreen.getVisibility() != View.GONE) {
						// On later runs any profile answer ends the splash, whatever its status.
						// This may be posted on every tick while the splash is still visible.
						mHandler.post(new Runnable() {
							public void run() {
								applyRotation(-1, 0, 90);
							}
						});
					}
					
					// Dev mode ignores the status code, so no blocking dialog appears.
					if (! WelcomeSoundApplication.isDevMode() ) {	
						// The error cases have no break, so each falls into the ones below it.
						// Status 203, for example, logs INVALID_PHONE_NUMBER, INVALID_UID,
						// INVALID_XML, UNKNOWN_ACCOUNT and UNKNOWN_ERROR, then posts the
						// service-unavailable dialog.
						switch(status) {
							case PROFILE_STATUS_PREPAID_ABO:
								mHandler.post(new Runnable() {
									public void run() {
										(new XitiCall("Launch::PrepayeEnCoursAbo")).start();
										showDialog(DIALOG_PROFILE_STATUS_PREPAID_ABO);
									}
								});
								break;
							case PROFILE_STATUS_INVALID_PHONE_NUMBER:
								Logger.e(TAG, "INVALID_PHONE_NUMBER");
							case PROFILE_STATUS_INVALID_UID:
								Logger.e(TAG, "INVALID_UID");
							case PROFILE_STATUS_INVALID_XML:
								Logger.e(TAG, "INVALID_XML");
							case PROFILE_STATUS_UNKNOWN_ACCOUNT:
								Logger.e(TAG, "UNKNOWN_ACCOUNT");
							case PROFILE_STATUS_UNKNOWN_ERROR:
								Logger.e(TAG, "UNKNOWN_ERROR");
								mHandler.post(new Runnable() {
									public void run() {
										(new XitiCall("Launch::IndisponibiliteTemporaire")).start();
										showDialog(DIALOG_SERVICE_NOT_AVAILABLE);
									}
								});
							// Status 200 and any unlisted code do nothing.
							case PROFILE_STATUS_OK:
							default:
								break;
						}
					}
				}
			} catch(Exception e) {
				Log.e(TAG, "run() exception", e);
			}
		}
	}

	private class UpdateNotifier extends HttpGetThread
	{
		@Override
		public void run()
		{
			String updateUrl = "//content.example/android/WelcomeSoundV2/update/?v=%d";
			int currentVersion = getVersionCode();

			// Puts the installed versionCode into the query, or 0 when the package lookup fails.
			updateUrl = String.format(updateUrl, currentVersion);
			try {
				String response = getUriContents(updateUrl);
				// An empty response or a "version" of "0" means no update. A null response throws
				// here and is only logged.
				if (! response.equals("") && ! new JSONObject(response).getString("version").equals("0")) {
					//show dialog
					mHandler.post(new Runnable() {
						public void run() {
							showDialog(DIALOG_UPDATE_APPLICATION);
						}
					});
				}
			} catch(Exception e) {
				Log.e("error", e.toString());

			}
		}

		private int getVersionCode()
		{
			int versionCode = 0;
			try {
				versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch(PackageManager.NameNotFoundException exc) {}
			return versionCode;
		}
	}

	private class GetProductsThread extends HttpGetThread
	{
		/**
		 * The sync stamp: set once per parse in parseCategories and written into every category
		 * and product row as update_date.
		 */
		private String mDateString;
		/**
		 * Fixed when the thread is built, so the row stamp and the seven-day cache cutoff both use
		 * the same moment.
		 */
		private final Date mDate = new Date();
		
		@Override
		public void run() {
			try {
				String response = getUriContents("//content.example/android/WelcomeSoundV2/doo/get_products_by_categories/");

				if (response != null && response.length() != 0 && !isInterrupted()) {
					Logger.i(TAG, "JSON RESPONSE " + response);
					JSONObject json = new JSONObject(response);
					long serverUpdateDate = json.getLong("last_update");
					
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(WelcomeSoundActivity.this);
					// Defaults to 0, so a device that has never synced parses whenever the server
					// date is positive.
					long localUpdateDate = sharedPreferences.getLong("last_update", 0);
					
					// When the local date is equal or newer, nothing is parsed, but the server
					// date is still written below.
					if ( localUpdateDate < serverUpdateDate ) {
						JSONArray categories = json.getJSONArray("data");
						parseCategories(categories);	
					}

					Logger.i(TAG, "ALL PARSED !");
					// A sync stopped halfway keeps the old date, so the next launch parses again.
					if (!isInterrupted()) {
						sharedPreferences.edit()
							.putLong("last_update", json.getLong("last_update"))
							.commit();
					}

				} else {
					// The stored date is left as it is, so the next creation tries again.
					Logger.i(TAG, "Thread is interruped or response is empty. Stop treatment.");
				}

			} catch (Exception e) {
				Log.e(TAG, "run() exception", e);
			}
		}

		private void cleanOldItems(Uri contentUri, String checkField)
		{
			// Deletes every row whose stamp differs from this sync's stamp. A category left out of
			// the feed keeps its old stamp and is removed, together with its products.
			mContentResolver.delete(contentUri, checkField + " != '" + mDateString + "'", null);
		}

		private void clearCache(String dir)
		{
			File directory = new File(mCachePath + File.separator + dir);

			if (directory.exists()) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(mDate);
				// Cutoff is seven days before mDate. A file last modified eight days earlier is
				// deleted; one modified six days earlier is kept.
				calendar.add(Calendar.DAY_OF_MONTH, -7);

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Logger.i(TAG, "Clearing cache '" + dir + "' older than " + df.format(calendar.getTime()));

				final long compare = calendar.getTime().getTime();
				FileFilter filter = new FileFilter() {

					@Override
					public boolean accept(File file) {
						return file.lastModified() < compare;
					}
				};

				for (File file : directory.listFiles(filter)) {
					file.delete();
				}
			}
		}

		private void parseCategories(JSONArray categories)
		{
			int len = categories.length();
			// An empty "data" array changes nothing: no stamp is set and no rows or cache files
			// are removed.
			if (len > 0) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				mDateString = df.format(mDate);
				JSONObject current = null;
				for (int i = 0; i < len; i++) {
					// Returning here skips the cleanup below, so rows from earlier syncs are not
					// deleted on a partial run.
					if (isInterrupted()) {
						Logger.i(TAG, "Thread is interruped. Stop treatment.");
						return;
					}

					try {
						current = categories.getJSONObject(i);
						// Positions are 1-based in feed order: the first category gets 1.
						parseCategory(current, i + 1);
						// On a first run the splash ends as soon as the first category is stored;
						// clearing mIsFirstRun keeps the flip from being posted twice.
						if (i == 0 && mIsFirstRun && mSplashScreen.getVisibility() != View.GONE) {
							// in any case hide splash animated view at first category parsed
							mIsFirstRun = false;
							mHandler.post(new Runnable() {
								public void run() {
									applyRotation(-1, 0, 90);
								}
							});
						}
					} catch (JSONException e) {
						Log.e(TAG, "parseCategories(" + i + ") exception", e);
					}
				}

				cleanOldItems(WelcomeSound.Categories.CONTENT_URI, "update_date");
				cleanOldItems(WelcomeSound.Products.CONTENT_URI, "update_date");
				clearCache("categories");
				clearCache("products");

				Logger.i(TAG, "DB UPDATED !");
			}
		}

		private void parseCategory(JSONObject category, int order)
		{
			try {
				// category_id arrives as a string. A non-numeric value throws
				// NumberFormatException, which this catch does not handle, so it ends the whole
				// sync in run()'s catch.
				int id = Integer.parseInt(category.getString("category_id"));
				String categoryName = category.getString("category_name");
				String categoryImg = category.getString("img");

				// The image loads asynchronously under the key "pic_" plus the category id, in the
				// categories cache folder.
				mBitmapLoader.loadBitmap(categoryImg, "pic_" + id, null);

				ContentValues values = new ContentValues();
				values.put(BaseColumns._ID, id);
				values.put("update_date", mDateString);
				values.put("name", categoryName);
				values.put("position", order);

				Cursor cursor = mContentResolver.query(
						Uri.withAppendedPath(WelcomeSound.Categories.CONTENT_URI, "" + id),
						null, null, null, null);
				// Exactly one row with this id means update; any other count means insert, and the
				// id is written explicitly in both cases.
				if (cursor.getCount() == 1) {
					mContentResolver.update(WelcomeSound.Categories.CONTENT_URI, values, BaseColumns._ID + "=" + id, null);
				} else {
					mContentResolver.insert(WelcomeSound.Categories.CONTENT_URI, values);
				}
				cursor.close();

				// Products are written after their category row, and the observers are notified
				// once per category.
				JSONArray products = category.getJSONArray("products");
				parseProducts(id, products);

				mContentResolver.notifyChange(WelcomeSound.Categories.CONTENT_URI, null);
				mContentResolver.notifyChange(WelcomeSound.Products.CONTENT_URI, null);
				mContentResolver.notifyChange(WelcomeSound.Products.CONTENT_URI_UNIQ, null);
			} catch (JSONException e) {
				Log.e(TAG, "parseCategory() exception", e);
			}
		}

		private void parseProducts(int categoryId, JSONArray products)
		{
			int len = products.length();
			JSONObject current = null;
			for (int i = 0; i < len; i++) {
				// break only ends this category's products; the parseCategories loop checks the
				// flag again and returns.
				if (isInterrupted()) {
					Logger.i(TAG, "Thread is interruped. Stop treatment.");
					break;
				}

				try {
					current = products.getJSONObject(i);
					parseProduct(categoryId, current);
				} catch (JSONException e) {
					Log.e(TAG, "parseProducts(" + i + ") exception", e);
				}
			}
		}

		private void parseProduct(int categoryId, JSONObject product)
		{

			try {
				String author = product.getString("author");
				String description = product.getString("description");
				String guid = product.getString("guid");
				String img = product.getString("img");
				String preuse = product.getString("preuse");
				String title = product.getString("title");
				// getBoolean accepts a JSON boolean or the strings "true" and "false"; the column
				// stores "1" or "0".
				boolean topProduct = product.getBoolean("top_product");
				String type = product.getString("type");
				String topOrder = product.getString("top_order");

				ContentValues values = new ContentValues();
				values.put("category", categoryId);
				values.put("author", author);
				values.put("description", description);
				values.put("guid", guid);
				values.put("img", img);
				values.put("preuse", preuse);
				values.put("title", title);
				values.put("top", topProduct ? "1" : "0");
				values.put("type", type);
				values.put("update_date", mDateString);
				values.put("top_order", topOrder);

				// Products are matched on category plus guid, so the same guid in two categories
				// gives two rows. The guid is bound as an argument; categoryId is an int.
				Cursor cursor = mContentResolver.query(
						WelcomeSound.Products.CONTENT_URI,
						new String[] { BaseColumns._ID, "guid", "img" },
						"category=" + categoryId + " AND guid = ?",
						new String[] { guid }, null);

				if (cursor.getCount() == 1) {
					cursor.moveToFirst();
					mContentResolver.update(WelcomeSound.Products.CONTENT_URI, values, BaseColumns._ID + "=" + cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)), null);
				} else {
					mContentResolver.insert(WelcomeSound.Products.CONTENT_URI, values);
				}
				cursor.close();
			} catch (JSONException e) {
				Log.e(TAG, "parseProduct() exception", e);
			}
		}
	}
	//END---------------------------------------------------- Private Inner ---

	private final class SwapViews implements Runnable
	{
		private final int mPosition;
		private final View mView1;
		private final View mView2;

		public SwapViews(int position)
		{
			// The default pair is (tab host, splash), used when no promo view is involved.
			this(position, mTabHost, mSplashScreen);
		}

		public SwapViews(int position, View view1, View view2)
		{
			mPosition = position;
			mView1 = view1;
			mView2 = view2;
		}

		public void run()
		{
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotate3dAnimation rotation;

			// A position above -1 shows the second view, and -1 shows the first. Both branches run
			// the same -90 to 0 turn, the second half of the flip begun by applyRotation.
			if (mPosition > -1) {
				mView1.setVisibility(View.GONE);
				mView2.setVisibility(View.VISIBLE);
				mView2.requestFocus();

				rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);
			} else {
				mView2.setVisibility(View.GONE);
				mView1.setVisibility(View.VISIBLE);
				mView1.requestFocus();

				rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);
			}

			rotation.setDuration(500);
			rotation.setFillAfter(true);
			// Decelerates, so the second half slows to a stop while the first half sped up.
			rotation.setInterpolator(new DecelerateInterpolator());

			mContainer.startAnimation(rotation);
		}
	}

	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int aId)
	{
		AlertDialog alertDialog = null;
		int dialogMessage = 0;
		int dialogTitle = 0;

		// Dialog ids that carry a message only set dialogMessage and break; the ones with their
		// own buttons return directly.
		switch (aId) {
			case DIALOG_QUIT_APPLICATION:
				// Confirm finishes the activity; cancel only closes the dialog.
				return new AlertDialog.Builder(this)
					.setCancelable(false)
					.setMessage(R.string.dialog_quit_description)
					.setPositiveButton(R.string.dialog_generic_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						}
					)
					.setNegativeButton(R.string.dialog_generic_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}
					)
					.create();

			// This falls through, so the connectivity cases end with the same message.
			case DIALOG_CONNECTIVITY_STATUS_NON_BYTEL_PHONE: {
				dialogMessage = R.string.dialog_wifi_description;
			}
			case DIALOG_CONNECTIVITY_STATUS_WIFI_ENABLED:
			case DIALOG_CONNECTIVITY_STATUS_NO_CONNECTION: {
				dialogMessage = R.string.dialog_wifi_description;
				break;
			}
			case DIALOG_SERVICE_NOT_AVAILABLE: {
				dialogMessage = R.string.dialog_temporarilyunavailable_description;
				break;
			}
			case DIALOG_PROFILE_STATUS_PREPAID_ABO: {
				dialogMessage = R.string.dialog_prepaid_description;
				break;
			}
			case DIALOG_UPDATE_APPLICATION: {
				return new AlertDialog.Builder(this)
					.setCancelable(false)
					.setMessage(R.string.dialog_update_description)
					.setPositiveButton(R.string.dialog_generic_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Opens the download page with ACTION_VIEW; the activity keeps
								// running.
								Intent goToMarket = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://content.example/android/WelcomeSoundV2/get/")
								);
								startActivity(goToMarket);
							}
						}
					)
					.setNegativeButton(R.string.dialog_generic_cancel, null)
					.create();
			}
			case DIALOG_SERVICE_MESSAGE: {
				// The text comes from mServerMessage as set by ServerStatusThread; confirm
				// finishes the activity.
				return new AlertDialog.Builder(this)
					.setCancelable(false)
					.setMessage(mServerMessage)
					.setPositiveButton(R.string.dialog_generic_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						}
					)
					.create();
			}
		}

		// Reached only by the message-only ids. dialogTitle stays 0, so no title is set, and an
		// unknown id returns null.
		if (dialogMessage > 0) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_generic_confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Confirming any of these dialogs (connectivity, service unavailable,
							// prepaid) closes the activity.
							finish();
						}
					}
				)
				.setMessage(dialogMessage);
			if (dialogTitle > 0) {
				alertDialogBuilder.setTitle(dialogTitle);
			}
			alertDialog = alertDialogBuilder.create();
		}
		return alertDialog;
	}
}
