/*
 * Shows the subscriber's profile screen inside a tab group, fetching the profile on a background
 * thread each time the screen resumes. GetProfileThread stores the status, blacklist, unsubscribe
 * URL, basket and product guid in WelcomeSoundApplication, then posts to the UI thread, where
 * onProfileRetrieved either shows a status dialog or lists the basket products from the content
 * provider. Ticking a row's checkbox records its guid in mGuid and lastCheckGUID and asks for
 * confirmation; SetProfileThread then sends that guid and onSetProfileRetrieved reports the
 * returned code. Clicking a row toggles a streamed preview with a progress bar, and playingView
 * tracks the one row playing. The unsubscribe button swaps the profile views for an embedded web
 * view until Back or the next resume.
 */
package fr.bravero.android.universal.welcomesound.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import fr.bravero.android.universal.welcomesound.R;
import fr.bravero.android.universal.welcomesound.WelcomeSoundApplication;
import fr.bravero.android.universal.welcomesound.provider.WelcomeSound;
import fr.bravero.android.universal.welcomesound.util.HttpGetThread;
import fr.bravero.android.universal.welcomesound.util.JsonThread;
import fr.bravero.android.universal.welcomesound.util.Logger;
import fr.bravero.android.universal.welcomesound.util.StreamingMediaPlayer;
import fr.bravero.android.universal.welcomesound.util.XitiCall;
import fr.bravero.android.universal.welcomesound.view.RemoteImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialogs, tab switches and the quit dialog all go through getParent(), a TabActivityGroup, and
 * its parent WelcomeSoundActivity. The activity must run inside that chain or the casts fail. It
 * is also the list's item-click listener, which drives preview playback.
 */
public class UserActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Reads cursor columns through the indexes cached by initListProduct, so those must be set
	 * before an adapter is attached.
	 */
	public class ProductsAdapter extends ResourceCursorAdapter {

		public ProductsAdapter(Context context, Cursor cursor, int layout) {
			super(context, layout, cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Rows are recycled, so every holder field set below overwrites the values of the
			// product the row showed before.
			ViewHolder holder = (ViewHolder) view.getTag();

			String guid = cursor.getString(mGuidColumnIndex);
			String url = cursor.getString(mImgColumnIndex);

			holder.image.reset();
			// Each product image is cached under the products cache directory as the guid plus
			// ".jpg", e.g. products/abc.jpg for guid "abc"; the placeholder is set before loading
			// starts.
			holder.image.setLocalURI(mProductsCachePath + File.separator	+ guid + ".jpg");
			holder.image.setRemoteURI(url);
			holder.image.setDefaultResource(R.drawable.ph_list);
			holder.image.loadImage();

			holder.title.setText(cursor.getString(mTitleColumnIndex));
			holder.author.setText(cursor.getString(mAuthorColumnIndex));
			holder.guid = guid;
			
			holder.select.setTag(guid);
			// The tick comes from lastCheckGUID rather than from the recycled checkbox, so a row
			// scrolled back into view shows the current choice; the cursor's guid must not be null
			// here.
			holder.select.setChecked(guid.equals(lastCheckGUID));
			
			holder.select.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unticks the previous choice among the rows on screen before recording the
					// new one; off-screen rows pick up the change from lastCheckGUID when they are
					// bound again.
					if (lastCheckGUID != null)
					{
						for (int i = 0; i < mListView.getChildCount(); i++)
						{
							ViewHolder h = (ViewHolder) mListView.getChildAt(i).getTag();
							if (h.guid.equals(lastCheckGUID))
							{
								h.select.setChecked(false);
								lastCheckGUID = null;
							}
						}
					}
				
					Logger.i("TEST");
					
					final CheckBox select = (CheckBox) v;

					// The checkbox tag holds its row's guid. It becomes the guid SetProfileThread
					// sends, but only if the user confirms the dialog.
					mGuid = (String) select.getTag();
					lastCheckGUID = mGuid;
					showDialog(DIALOG_PROFILE_SET_TONE);

				}
			});
			
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Child views are looked up once per inflated row and kept in the ViewHolder tag that
			// bindView reads.
			View view = mInflater.inflate(R.layout.item_product_user_list, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.author = (TextView) view.findViewById(R.id.author);
			holder.image = (RemoteImageView) view.findViewById(R.id.image);
			holder.select = (CheckBox) view.findViewById(R.id.select);
			holder.extrait = (ImageView) view.findViewById(R.id.extrait);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

			holder.image.setSampleSize(3);

			view.setTag(holder);
			return view;
		}

	}

	/**
	 * Caches a row's child views with its bound guid and whether its preview is playing. The guid
	 * starts empty so the equals checks against lastCheckGUID never see null.
	 */
	private static class ViewHolder {
		public TextView title;
		public TextView author;
		public RemoteImageView image;
		public CheckBox select;
		public ImageView extrait;
		public ProgressBar progressBar;
		public String guid = "";
		public boolean playing = false;
	}
	
	/**
	 * Runs the profile fetch off the UI thread and hands results over through
	 * WelcomeSoundApplication, never by touching views directly.
	 */
	private class GetProfileThread extends HttpGetThread {

		@Override
		public void run() {
			try {
				String response = getUriContents("//api.service.example/android/WelcomeSoundV2/doo/has_profile/");

				// An interrupt (from onPause or Back) ends the fetch quietly; onResume fetches again.
				if (isInterrupted()) {
					return;
				}

				// An empty response shows the unavailable dialog, and mProfileRetrieved is never
				// posted.
				if (response == null || response.length() == 0) {
					Logger.i(TAG, "Thread is interruped or response is empty. Stop treatment.");

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							hideProgressDialog();
							showDialog(DIALOG_PROFILE_INDISPO);
						}
					});
					return;
				}

				Logger.i("hasProfile Response", response);
				JSONObject json = new JSONObject(response);
				parseProfile(json);
			} catch (Exception e) {
				Logger.e(TAG, "run() exception", e);
				// A reply that can't be read counts as an unavailable account.
				((WelcomeSoundApplication) getApplication()).setProfileStatus(ProfileStatuses.INDISPO.getString());
			}

			// mHandler was created on the UI thread, so the callback runs there.
			mHandler.post(mProfileRetrieved);
		}

		/**
		 * Each key is read in its own try block, so one missing or mistyped key does not stop the
		 * others. Absent keys give a null status, empty lists or a null product guid.
		 */
		private void parseProfile(JSONObject json) {
			WelcomeSoundApplication app = ((WelcomeSoundApplication) getApplication());

			ArrayList<String> blacklistNumbers = new ArrayList<String>();
			ArrayList<String> basket = new ArrayList<String>();

			String profileStatus = null;
			try {
				// A missing status is stored as null, which onProfileRetrieved handles like
				// abo_avec_rbt because parse returns null.
				profileStatus = json.getString("status");
			} catch (JSONException e) {

			}
			app.setProfileStatus(profileStatus);

			try {
				JSONArray jsonBlacklistNumbers = json.getJSONArray("blacklistnumbers");
				final int length = jsonBlacklistNumbers.length();
				if (length > 0) {
					for (int i = 0; i < length; i++) {
						blacklistNumbers.add(jsonBlacklistNumbers.getString(i));
					}
				}
			} catch (JSONException e) {

			}
			// Stored even when empty; for example, a reply without "blacklistnumbers" stores an
			// empty list.
			app.setBlacklistNumbers(blacklistNumbers, true);

			try {
				// This is the only setter skipped when its key is missing, so a reply without
				// "unsub_url" keeps the URL the application already held.
				app.setUnsubUrl(json.getString("unsub_url"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONArray jsonBasket = json.getJSONArray("basket");
				final int length = jsonBasket.length();
				if (length > 0) {
					for (int i = 0; i < length; i++) {
						basket.add(jsonBasket.getString(i));
					}
				}
			} catch (JSONException e) {

			}
			// These guids become the IN clause of initListProduct; an empty basket produces no
			// list.
			app.setBasket(basket);

			String productGuid = null;
			try {
				JSONObject jsonObject = json.getJSONObject("product");
				productGuid = jsonObject.getString("guid");
			} catch (JSONException e) {

			}
			app.setProfileProductGuid(productGuid);

		}
	}

	//Profile statuses
	private enum ProfileStatuses {

		INDISPO("indispo"),
		PROSPECT("prospect"),
		PROSPECT_ENT("prospect_ent"),
		ABO_NO_RBT("abo_sans_rbt"),
		ABO_WITH_RBT("abo_avec_rbt");

		private final String mValue;

		private ProfileStatuses(String value) {
			mValue = value;
		}

		public String getString() {
			return mValue;
		}

		/**
		 * Matches the exact, case-sensitive wire string; null or anything unlisted returns null,
		 * e.g. "ABO_AVEC_RBT" gives null.
		 */
		static ProfileStatuses parse(String value) {
			for (ProfileStatuses e : ProfileStatuses.values()) {
				if (e.getString().equals(value)) {
					return e;
				}
			}
			return null;
		}
	}
	
	
	/**
	 * Sends the confirmed guid to the server and leaves the numeric "code" from the reply in
	 * mProfileReturn for onSetProfileRetrieved.
	 */
	private class SetProfileThread extends HttpGetThread {

		@Override
		public void run() {
			try {
				// mGuid is read when the thread runs, so it is the guid of the checkbox clicked
				// last before the confirm button.
				String response = getUriContents("//api.service.example/android/WelcomeSoundV2/doo/set_profile/?guid=" + mGuid + "&from_basket=1");
				
				Logger.i("TEST", "setProfile resonse" + response + " / " + isInterrupted());
				
				// Here an interruption is treated like an empty reply: the unavailable dialog is
				// shown and mSetProfileRetrieved is not posted.
				if (response == null || response.length() == 0 || isInterrupted()) {
					Logger.i("Thread is interruped or response is empty. Stop treatment.");

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							hideProgressDialog();
							showDialog(DIALOG_PROFILE_INDISPO);
						}
					});
					return;
				}

				Logger.i("setProfile Response", response);
				JSONObject json = new JSONObject(response);
				parseSetProfileResponse(json);
			} catch (Exception e) {
				Logger.e("run() exception", e);
			}

			// Also reached after an exception; if the JSON constructor throws, mProfileReturn
			// keeps its earlier value.
			mHandler.post(mSetProfileRetrieved);
		}

		private void parseSetProfileResponse(JSONObject json) {
			try {
				// A missing or non-integer "code" becomes 0, which is then compared with
				// SUCCESS_CODE.
				mProfileReturn = json.getInt("code");
			} catch (Exception e) {
				mProfileReturn = 0;
			}
		}
	}

	/**
	 * initListProduct resolves these column names to indexes; the value of "preuse" is what
	 * playSelectedItem passes to startStreaming.
	 */
	protected static final String[] PROJECTION = 
    	new String[] { 
			"_id", 
			"author", 
			"title", 
			"guid", 
			"img", 
			"preuse" };

	public static final String TAG = "UserActivity";

	/**
	 * Ids for showDialog. The Activity caches the dialog built for each id, so onCreateDialog runs
	 * once per id and its listeners must read fields at click time.
	 */
	private static final int DIALOG_PROFILE_INDISPO = 2;
	private static final int DIALOG_PROFILE_PROSPECT = 3;
	private static final int DIALOG_PROFILE_PROSPECT_ENT = 4;
	private static final int DIALOG_PROFILE_ABO_NO_RBT = 5;

	private static final int DIALOG_PROFILE_SET_TONE = 6;
	private static final int DIALOG_PROFILE_CONFIRM_TONE = 7;
	private static final int DIALOG_SETPROFILE_ERROR = 8;

	/**
	 * Created with the activity on the UI thread, so runnables the worker threads post here run on
	 * the UI thread.
	 */
	private final Handler mHandler = new Handler();


	final Runnable mProfileRetrieved = new Runnable() {
		@Override
		public void run() {
			onProfileRetrieved();
		}
	};
	
	/**
	 * Guid of the row whose checkbox is ticked, or null. bindView re-applies it, and the cancel
	 * and error dialogs clear it.
	 */
	private String lastCheckGUID = null;
	
	final Runnable mSetProfileRetrieved = new Runnable() {
		@Override
		public void run() {
			onSetProfileRetrieved();
		}
	};
	
	/**
	 * Column indexes filled by initListProduct and read by the adapter and playSelectedItem.
	 */
	private int mImgColumnIndex;

	private int mAuthorColumnIndex;

	private int mTitleColumnIndex;

	private int mGuidColumnIndex;

	private int mPreuseColumnIndex;
	private Context mContext;

	private String mProductsCachePath;
	private LayoutInflater mInflater;
	private ListView mListView;
	private Cursor mCursor;

	private ProgressDialog mProgressDialog;
	private GetProfileThread mProfileThread;
	private SetProfileThread mSetProfileThread;

	private LinearLayout mUserInfos;
	private TextView mBtnUnsub;
	private WebView mWebView;
	private ProgressBar mWebProgressView;
	protected RelativeLayout mWebViewContainer;

	/**
	 * Cursor position of the row clicked last; playSelectedItem moves the cursor here rather than
	 * to its own position argument.
	 */
	private int mLastSelectedPosition;
	/**
	 * Holder of the row whose preview is playing, or null; onItemClick keeps it to at most one
	 * row.
	 */
	private ViewHolder playingView;
	private String mGuid;
	/**
	 * Written on the SetProfileThread and read on the UI thread after mSetProfileRetrieved is
	 * posted.
	 */
	private int mProfileReturn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		// Link to xml screen layout file
		setContentView(R.layout.screen_user);

		final TabActivityGroup activity = (TabActivityGroup) getParent();

		((TextView) findViewById(R.id.titleHeader)).setText(R.string.header_user);

		mListView = (ListView) findViewById(R.id.userProducts);
		mListView.setOnItemClickListener(this);
		mUserInfos = (LinearLayout) findViewById(R.id.userInfos);

		// Init members
		mProductsCachePath = mContext.getCacheDir() + File.separator + "products";
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Built on the parent activity because this one is embedded in a tab group. It is not
		// cancelable, so it stays up until hideProgressDialog runs.
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage(getResources().getText(R.string.dialog_profile_loading));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);

		// Switches the main activity's tab host to the TOP tab.
		findViewById(R.id.select_tone).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WelcomeSoundActivity mainActivity = (WelcomeSoundActivity) activity.getParent();
                mainActivity.getTabHost().setCurrentTab(WelcomeSoundActivity.Tabs.TOP.id);
			}
		});

		mBtnUnsub = (TextView) findViewById(R.id.btnUnsub);

		mWebViewContainer = (RelativeLayout) findViewById(R.id.webview_container);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebProgressView = (ProgressBar) findViewById(R.id.webview_progress);

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets every link load inside this web view instead of handing it
				// to another app.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mWebProgressView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mWebProgressView.setVisibility(View.GONE);
			}

			// Builds a page from assets/error.html with its %s replaced by the localized
			// description. If the asset can't be read, text stays "%s" and the page is just the
			// description. Other percent signs in the asset must be written as %% because
			// String.format parses them.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				String text = "%s";
				String placeholder = getString(R.string.webview_error_description);

				try {
					InputStreamReader is = new InputStreamReader(getAssets().open("error.html"));
					BufferedReader reader = new BufferedReader(is, 8192);
					StringBuilder sb = new StringBuilder();

					try {
						String line;
						while (null != (line = reader.readLine())) {
							// readLine strips line endings, so each line gets a newline back.
							sb.append(line + "\n");
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							reader.close();
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					text = sb.toString();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Uri.encode percent-encodes the page so loadData can take it as a data string.
				view.loadData(Uri.encode(String.format(text, placeholder)), "text/html", "utf-8");
			}
		});

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_NORMAL);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(false);

	}

	/**
	 * clearView drops the previous page so the old content doesn't show while the new URL loads;
	 * the profile views are hidden until closeWebView.
	 */
	private void openWebView(String url) {
		mWebView.clearView();
		mWebView.loadUrl(url);
		mWebViewContainer.setVisibility(View.VISIBLE);
		mUserInfos.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
	}
	
	protected void closeWebView() {
		mWebViewContainer.setVisibility(View.GONE);
		mUserInfos.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this tab fetches the profile again and starts with the web view closed.
		retreiveProfile();
		closeWebView();
	}

	@Override
	protected void onPause() {
		// Interrupts the fetch, stops any preview and clears playingView so no row stays marked as
		// playing after the pause.
		if (mProfileThread != null) {
			mProfileThread.interrupt();
		}
		((WelcomeSoundApplication) getApplication()).stopStreaming();
		playingView = null;
		hideProgressDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mProfileThread != null) {
			mProfileThread = null;
		}
		// After this the dialog field is null, and both show and hide check for null, so later
		// calls do nothing.
		mProgressDialog.dismiss();
		mProgressDialog = null;

		super.onDestroy();
	}

	/**
	 * Each call starts a fresh fetch, and mProfileThread points only to the newest thread, which
	 * is the one onPause and Back interrupt.
	 */
	private void retreiveProfile() {
		hideProgressDialog();
		showProgressDialog();
		mProfileThread = new GetProfileThread();
		mProfileThread.start();
	}

	/**
	 * Runs on the UI thread after a fetch. The unsubscribe button shows only for a non-empty URL,
	 * and its listener reads the URL from the application when clicked.
	 */
	private void onProfileRetrieved() {
		hideProgressDialog();
		final WelcomeSoundApplication app = (WelcomeSoundApplication) getApplication();

		String status = app.getProfileStatus();

		if (app.getUnsubUrl() == null || app.getUnsubUrl().equals("")) {
			mBtnUnsub.setVisibility(View.GONE);
		} else {
			mBtnUnsub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openWebView(app.getUnsubUrl());
				}
			});

			mBtnUnsub.setVisibility(View.VISIBLE);
		}

		// ABO_WITH_RBT and an unknown or missing status share one branch: the basket is listed.
		// An empty basket leaves the list without an adapter.
		ProfileStatuses profileStatus = ProfileStatuses.parse(status);
		switch (profileStatus != null ? profileStatus : ProfileStatuses.ABO_WITH_RBT) {
			case INDISPO:
				// Each non-list status starts a XitiCall with its own label and then shows its own
				// dialog.
				new XitiCall("MonProfile::CompteIndisponible").start();
				showDialog(DIALOG_PROFILE_INDISPO);
			break;

			case PROSPECT:
				new XitiCall("MonProfile::ProspectOptionWS::ProspectChoixTonalite").start();
				showDialog(DIALOG_PROFILE_PROSPECT);
			break;

			case PROSPECT_ENT:
				new XitiCall("MonProfile::ProspectOptionWS::AccesBloque").start();
				showDialog(DIALOG_PROFILE_PROSPECT_ENT);
			break;

			case ABO_NO_RBT:
				new XitiCall("MonProfile::AbonneOptionWS::ChangezTonalite").start();
				showDialog(DIALOG_PROFILE_ABO_NO_RBT);
			break;

			case ABO_WITH_RBT:
			default:
				ArrayList<String> basket = app.getBasket();
				if (basket.size() > 0) {
					initListProduct(basket);
				}
			break;
		}
	}

	/**
	 * Builds an escaped IN clause. For basket [a, b], "guid IN ('a','b'," loses its last comma and
	 * becomes "guid IN ('a','b')". An empty basket would cut the "(" instead, so the caller checks
	 * the size first.
	 */
	private void initListProduct(ArrayList<String> basket) {

		String where = "guid IN (";

		for (int i=0; i<basket.size(); i++) {
			where += DatabaseUtils.sqlEscapeString(basket.get(i)) + ",";
		}

		where = where.substring(0, where.length() -1) + ")";

		// managedQuery ties the cursor to the activity lifecycle; rows are sorted by top_order.
		mCursor = managedQuery(WelcomeSound.Products.CONTENT_URI_UNIQ, PROJECTION, where, null, "top_order ASC");

		mAuthorColumnIndex = mCursor.getColumnIndex("author");
		mTitleColumnIndex = mCursor.getColumnIndex("title");
		mImgColumnIndex = mCursor.getColumnIndex("img");
		mGuidColumnIndex = mCursor.getColumnIndex("guid");
		mPreuseColumnIndex = mCursor.getColumnIndex("preuse");

		Logger.i("COUNT  " + mCursor.getCount());

		ProductsAdapter adapter = new ProductsAdapter(getApplicationContext(),
			mCursor,
			R.layout.item_product_user_list);

		mListView.setAdapter(adapter);
	}

	/**
	 * Hides first, so calling it twice leaves a single dialog showing.
	 */
	private void showProgressDialog() {
		hideProgressDialog();
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			// hide keeps the dialog for reuse; only onDestroy dismisses it.
			mProgressDialog.hide();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Every dialog uses the tab group parent as its context. The prepaid dialog finishes the
		// main activity; the other status dialogs switch to the TOP tab.
		TabActivityGroup activity = (TabActivityGroup) getParent();
		WelcomeSoundActivity mainActivity = (WelcomeSoundActivity) activity.getParent();

		switch (id) {
			case DIALOG_PROFILE_INDISPO:
				dialog = new AlertDialog.Builder(activity)
					.setMessage(R.string.dialog_temporarilyunavailable_description)
					.setPositiveButton(R.string.dialog_generic_confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
                            mainActivity.getTabHost().setCurrentTab(WelcomeSoundActivity.Tabs.TOP.id);
 						}
 					}
				).create();
			break;

			case DIALOG_PROFILE_PROSPECT:
				dialog = new AlertDialog.Builder(activity)
					.setMessage(R.string.dialog_notsubscribe_description)
					.setPositiveButton(R.string.dialog_generic_confirm,
				 		new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
                                mainActivity.getTabHost().setCurrentTab(WelcomeSoundActivity.Tabs.TOP.id);
 							}
		 				}
		 			).create();
			break;

			case DIALOG_PROFILE_PROSPECT_ENT:
				dialog = new AlertDialog.Builder(activity)
					.setMessage(R.string.dialog_prepaid_description)
					.setPositiveButton(R.string.dialog_generic_confirm,
				 		new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								mainActivity.finish();
							}
		 			}
				).create();
			break;

			case DIALOG_PROFILE_ABO_NO_RBT:
				dialog = new AlertDialog.Builder(activity)
					.setMessage(R.string.dialog_changeringtone_description)
					.setPositiveButton(R.string.dialog_generic_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
                                mainActivity.getTabHost().setCurrentTab(WelcomeSoundActivity.Tabs.TOP.id);
		 					}
					 	}
				).create();
			break;
			
			case DIALOG_PROFILE_SET_TONE:
				dialog = new AlertDialog.Builder(activity)
					.setTitle(R.string.confirm_changeTone_title)
					.setMessage(R.string.confirm_changeTone)
					.setPositiveButton(R.string.dialog_generic_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Starts SetProfileThread, which sends whatever mGuid holds now;
								// its result arrives through mSetProfileRetrieved.
								hideProgressDialog();
								showProgressDialog();
								mSetProfileThread = new SetProfileThread();
								mSetProfileThread.start();
		 					}
					 	}
				)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel unticks the pending row and clears lastCheckGUID, so bindView
						// also shows it unticked later.
						dialog.dismiss();
						
						if (lastCheckGUID != null)
						{
							for (int i = 0; i < mListView.getChildCount(); i++)
							{
								ViewHolder h = (ViewHolder) mListView.getChildAt(i).getTag();
								if (h.guid.equals(lastCheckGUID))
								{
									h.select.setChecked(false);
									lastCheckGUID = null;
								}
							}
						}
					}
				})
				.create();
			break;
			
			case DIALOG_PROFILE_CONFIRM_TONE:
				dialog = new AlertDialog.Builder(activity)
					.setMessage(R.string.setProfile_isActivated)
					.setPositiveButton(R.string.dialog_generic_confirm, null)
					.create();
			break;

			case DIALOG_SETPROFILE_ERROR:
				dialog = new AlertDialog.Builder(activity)
					.setMessage(R.string.dialog_setProfileError_description)
					.setPositiveButton(R.string.dialog_generic_confirm,
						new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// An error also unticks the row, so the list shows no change
									// was made.
									dialog.dismiss();
									if (lastCheckGUID != null)
									{
										for (int i = 0; i < mListView.getChildCount(); i++)
										{
											ViewHolder h = (ViewHolder) mListView.getChildAt(i).getTag();
											if (h.guid.equals(lastCheckGUID))
											{
												h.select.setChecked(false);
												lastCheckGUID = null;
											}
										}
									}
									
								}
						}
					).create();
			break;

		}

		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and Search is swallowed; any other key returns false so it is
		// handled elsewhere.
		boolean returnVal;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back first closes an open web view. Otherwise it stops the profile fetch and asks
			// the main activity to show its quit dialog.
			if ( mWebViewContainer.getVisibility() == View.VISIBLE) {
				closeWebView();
				returnVal = true;
			} else {
				if (mProfileThread != null) {
					mProfileThread.interrupt();
				}

				hideProgressDialog();

				TabActivityGroup activity = (TabActivityGroup) getParent();
				WelcomeSoundActivity mainActivity = (WelcomeSoundActivity) activity.getParent();
				mainActivity.showDialog(WelcomeSoundActivity.DIALOG_QUIT_APPLICATION);
				returnVal = true;
			}

		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			returnVal = true;
		} else {
			returnVal = false;
		}

		return returnVal;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Toggles the clicked row's preview: a second click on the playing row stops it, and
		// starting another row first resets and stops the one playing.
		Logger.i("TEST2");

		mLastSelectedPosition = position;

		ViewHolder holder = (ViewHolder) v.getTag();

		if (!holder.playing) {
			holder.playing = true;
			// ViewHolder does not override equals, so this compares identity with the playing
			// holder.
			if (playingView != null && !holder.equals(playingView)) {
				playingView.extrait.setImageResource(R.drawable.btn_extrait);
				playingView.playing = false;
				playingView.progressBar.setProgress(0);
				playingView.progressBar.setSecondaryProgress(0);
				playingView.progressBar.setVisibility(View.GONE);
				((WelcomeSoundApplication) getApplication()).stopStreaming();
			}
			playingView = holder;
			holder.extrait.setImageResource(R.drawable.btn_stop1);
			holder.progressBar.setVisibility(View.VISIBLE);

			// mLastSelectedPosition was set above, so playSelectedItem reads this row from the
			// cursor.
			playSelectedItem(holder.progressBar, v, position, id);
		} else {

			holder.playing = false;
			holder.extrait.setImageResource(R.drawable.btn_extrait);
			holder.progressBar.setProgress(0);
			holder.progressBar.setSecondaryProgress(0);
			holder.progressBar.setVisibility(View.GONE);
			((WelcomeSoundApplication) getApplication()).stopStreaming();
			playingView = null;
		}

	}

	public void playSelectedItem(final ProgressBar progressBar, final View listItem, int pos, long id) {
		int position = mLastSelectedPosition;

		// The bar stays indeterminate until the first progress callback.
		if (position != -1) {
			Logger.i(TAG, "STREAM: Streaming requested");

			mCursor.moveToPosition(position);

			progressBar.setProgress(1);
			progressBar.setIndeterminate(true);

			String preuse = mCursor.getString(mPreuseColumnIndex);
			StreamingMediaPlayer mp = ((WelcomeSoundApplication) getApplication()).startStreaming(preuse);
			
			mp.setOnProgressChangeListener(new StreamingMediaPlayer.OnProgressChangeListener() {
				
				@Override
				public void onProgress(StreamingMediaPlayer streamingMediaPlayer, float progress) {
					// Values above 1.0 are ignored. Otherwise, for progress 0.3 the bar shows 30
					// with secondary 60, and for 0.7 it shows 70 with secondary min(100, 140) =
					// 100.
					if (progress > 1.0f) return;

		            int p = (int) (progress * 100);
		            Logger.i(TAG, "STREAM: Progress: " + progress);
		            progressBar.setIndeterminate(false);
		            progressBar.setProgress(p);
		            progressBar.setSecondaryProgress(Math.min(100, p * 2));
				}
			});
			mp.setOnCompletionListener(new StreamingMediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion() {
					try{
						Logger.i(TAG, "Playback ended");
		                // Clicking the same row again re-enters onItemClick with playing true,
		                // which resets the row and stops streaming. Any exception from that click
		                // is ignored.
		                mListView.performItemClick(listItem, pos, id);
					}
					catch(Exception e)
					{
						
					}
				}
			});
		}
	}

	/**
	 * Runs on the UI thread once SetProfileThread has stored mProfileReturn; only SUCCESS_CODE
	 * counts as activated, and any other code shows the error dialog.
	 */
	protected void onSetProfileRetrieved() {
		hideProgressDialog();
		
		if (mProfileReturn == JsonThread.LoadResult.SUCCESS_CODE)
		{
			showDialog(DIALOG_PROFILE_CONFIRM_TONE);
		}
		else
		{
			showDialog(DIALOG_SETPROFILE_ERROR);
		}
	}
}
