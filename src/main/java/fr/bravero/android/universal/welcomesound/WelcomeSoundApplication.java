/*
 * Process-wide state for the app, shared by its components. On startup it reads the default
 * WebView user agent into the static USER_AGENT and sends a C2DM registration request. It keeps at
 * most one StreamingMediaPlayer at a time: startStreaming always stops the previous player before
 * creating a new one. It also holds profile data (status, tokens, unsubscribe URL, product guid),
 * the basket and the blacklist numbers. Other code sets these through plain setters and reads them
 * back later.
 */
package fr.bravero.android.universal.welcomesound;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.webkit.WebView;

import fr.bravero.android.universal.welcomesound.util.Logger;
import fr.bravero.android.universal.welcomesound.util.StreamingMediaPlayer;
import fr.bravero.android.universal.welcomesound.view.RemoteImageView;

import java.io.IOException;
import java.util.ArrayList;

public class WelcomeSoundApplication extends Application {
	
	public static final String WS_SERVER_STATUS = "//ws1.service.example/android/WelcomeSoundV2/doo/get_server_status/";
	
	// Home
	public static final String NOTIF_ACTION_HOME = "home";
	// Categorie de produits
	public static final String NOTIF_ACTION_CATEGORIES = "categories";
	// Produit detail
	public static final String NOTIF_ACTION_PRODUCT = "product";
	// Type text
	public static final String NOTIF_TYPE_TEXT = "text";
	// Type Banner
	public static final String NOTIF_TYPE_BANER = "banner";
	
	public static final String WS_BASE_URI = "//ws1.service.example/android/WelcomeSoundV2/doo/";
	public static final String SPECIAL_WS_BASE_URI = "//ws2.service.example/android/WelcomeSoundV2/doo/";
	
	public static final String WAP_CONDITIONS_URL = "http://ws2.service.example/brw/conditions_particulieres_android.php";	
	/**
	 * Has a single %s slot that takes a product guid, to be filled with String.format.
	 */
	public static final String WAP_PRODUCT_URL = "http://ws2.service.example/brw/select.php?guid=%s";
	
	public static final String WS_SET_NOTIFICATION = "//ws1.service.example/android/WelcomeSoundV2/doo/enable_notification/";
	public static final String WS_GET_PRODUCTS_URI = "//ws1.service.example/android/WelcomeSoundV2/doo/get_products_by_categories/";
	public static final String WS_GET_PROFILE_URI = "//ws1.service.example/android/WelcomeSoundV2/doo/get_profile/";
	/**
	 * The next four URIs are built from SPECIAL_WS_BASE_URI, so they point at the second host. The
	 * other web-service URIs spell out the first host in full.
	 */
	public static final String WS_GET_BILLING_INFO_URI = SPECIAL_WS_BASE_URI+"get_billing_info/";
	public static final String WS_SET_PROFILE_URI = SPECIAL_WS_BASE_URI+"set_profile/";
	public static final String WS_HAS_PROFILE_URI = SPECIAL_WS_BASE_URI+"has_profile/";
	public static final String WS_IS_PROSPECT_PROFILE_URI = SPECIAL_WS_BASE_URI+"is_prospect/";
	public static final String WS_UPDATE_BLACKLIST_URI = "//ws1.service.example/android/WelcomeSoundV2/doo/set_blacklist/";
	
	public static final String WS_EXTRA_PARAMS = "";
	
	/**
	 * In seconds: 10 × 60 = 600.
	 */
	public static final int GET_PROFILE_SCHEDULE_PERIOD = 10*60; //10minutes * 60seconds
	
    public static final String TAG = "WelcomeSound";
    
    public static final String HOST = "ws1.service.example";
    public static final String SPECIAL_HOST = "ws2.service.example";
    
    private static final boolean devMode = true;
    
    private static final String C2DM_SENDER = "YOUR_C2DM_SENDER_ID";
    
    private static final String TLD = "com";
    
    /**
     * Static and assigned only in onCreate, so it is null until the Application has been created.
     */
    public static String USER_AGENT; 
    
    /**
     * Final and changed in place by setBlacklistNumbers. The getter returns this same list, so
     * callers see later changes. The 10 is only a starting capacity.
     */
    private final ArrayList<String> mBlacklistNumbers = new ArrayList<String>(10);
    private ArrayList<String> mBasket = new ArrayList<String>();
    public StreamingMediaPlayer mStreamingMediaPlayer;
    private String mProfileStatus;
    private String mUnsubUrl;
    private int mProfileTokens;
    private String mProfileProductGuid;
    
    @Override
    public void onCreate() {    	
    	super.onCreate();
    	
    	// The WebView is created only to read its default user agent. It is destroyed right away
    	// to free its resources.
    	WebView wv = new WebView(getApplicationContext());
    	USER_AGENT = wv.getSettings().getUserAgentString();    	
    	wv.destroy();
    	
    	// Register to C2DM services
    	Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // sets the app in the intent
    	registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); 
    	// The "app" extra holds a broadcast PendingIntent that identifies this app to the
    	// registration service. The "sender" extra names the account allowed to push messages.
    	registrationIntent.putExtra("sender", C2DM_SENDER);
    	// Registration is asynchronous; its result is not returned here.
    	startService(registrationIntent);		
    	
        Logger.i(TAG, "Application created");
    }
    
    public static boolean isDevMode() {
    	return devMode;
    }
    
    @Override
    public void onTerminate() {
    	RemoteImageView.clearCache();
    	super.onTerminate();
    }
    
    /**
     * Returns null before the first startStreaming call and after stopStreaming.
     */
    public StreamingMediaPlayer getStreamingMediaPlayer() {
    	return mStreamingMediaPlayer;
    }
    
    /**
     * An IOException from startStreaming is only printed. The new player is still returned and
     * stored, so callers get a player even if streaming did not start.
     */
    public StreamingMediaPlayer startStreaming(String url) {
    	stopStreaming();
    	mStreamingMediaPlayer = new StreamingMediaPlayer(getApplicationContext());

	    try {
	    	mStreamingMediaPlayer.startStreaming(url);
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    
	    return mStreamingMediaPlayer;
    }
    
    /**
     * Interrupts the player, then drops the reference. Calling this when nothing is playing does
     * nothing.
     */
    public void stopStreaming() {
    	if (mStreamingMediaPlayer != null) {
    		mStreamingMediaPlayer.interrupt();
    		mStreamingMediaPlayer = null;
    	}
    }
    
    public void setProfileStatus(String status) {
    	mProfileStatus = status;
    }
    
    public void setProfileTokensAvaible(int tokens) {
    	mProfileTokens = tokens;
    }
    
    /**
     * Stores the caller's list itself, so later edits to that list change the basket.
     */
    public void setBasket(ArrayList<String> basket) {
    	mBasket = basket;
    }
    
    public ArrayList<String> getBasket() {
    	return mBasket;
    }
    
    public void setUnsubUrl(String unsubUrl) {
    	mUnsubUrl = unsubUrl;
    }
    
    public String getUnsubUrl() {
    	return mUnsubUrl;
    }
    
    public int getProfileTokensAvaible() {
    	return mProfileTokens;
    }
    
    public String getProfileStatus() {
    	return mProfileStatus;
    }
    
    /**
     * @param guid Guid of the product
     */
    public void setProfileProductGuid(String guid) {
    	mProfileProductGuid = guid;
    }
    
    public String getProfileProductGuid() {
    	return mProfileProductGuid;
    }
    
    /**
     * Appends each number in order and keeps duplicates. For example, with [a] stored,
     * setBlacklistNumbers([a, b], false) gives [a, a, b], while clearList = true gives [a, b]. A
     * null numbers list throws NullPointerException; if clearList is true, the old entries are
     * already gone by then.
     */
    public void setBlacklistNumbers(ArrayList<String> numbers, boolean clearList) {
    	if (clearList) {
    		mBlacklistNumbers.clear();
    	}
    	for (String number : numbers) {
    		mBlacklistNumbers.add(number);
    	}
    }
    
    public ArrayList<String> getBlacklistNumbers() {
    	return mBlacklistNumbers;
    }
}
