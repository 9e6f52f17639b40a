/*
 * Shows one product from the content provider inside a tab, streams its preview, and runs a
 * two-step server flow before the product is applied. onCreate reads the product row and wires the
 * views, and onResume starts a worker thread that fetches billing info. That thread writes the
 * activity's fields directly, then posts back through mHandler so the UI reads them only in
 * onBillingRetrieved. The select button then opens the web page named in that reply, or starts a
 * second thread whose result code reaches onSetProfileRetrieved. Back and both error dialogs leave
 * by swapping the tab group's content.
 */
package fr.bravero.android.universal.welcomesound.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.bravero.android.universal.welcomesound.R;
import fr.bravero.android.universal.welcomesound.WelcomeSoundApplication;
import fr.bravero.android.universal.welcomesound.provider.WelcomeSound;
import fr.bravero.android.universal.welcomesound.util.HttpGetThread;
import fr.bravero.android.universal.welcomesound.util.JsonThread;
import fr.bravero.android.universal.welcomesound.util.Logger;
import fr.bravero.android.universal.welcomesound.util.StreamingMediaPlayer;
import fr.bravero.android.universal.welcomesound.view.RemoteImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends Activity {

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog; the confirm button of either
	 * dialog acts as a Back press.
	 */
	private static final int DIALOG_PROFILE_INDISPO = 2;

	private static final int DIALOG_SETPROFILE_ERROR = 3;

	/**
	 * Reads below look columns up by name with getColumnIndex, so their order here does not
	 * matter.
	 */
	protected static final String[] PROJECTION = new String[] { BaseColumns._ID, "author", "title",
			"guid", "img", "preuse" };

	/** UI elements */
	private LinearLayout mProductPanel;

	private RemoteImageView mProductPanelCover;

	private TextView mProductPanelAuthor, mProductPanelTitle, mProductPanelDescription, mProductPanelButtonCondition,
			mProductPanelButtonSelect;
	private TextView mProductPanelCreditNumber, mProductPanelCreditDesc;

	private ImageView mBtnPlay, mBtnStop;
	private ProgressBar mProgressBar;

	protected RelativeLayout mWebViewContainer;

	private WebView mWebView;

	private String mGuid, mWebViewUrl;

	private Cursor mCursor;
	/** Private resources */
	private String mProductsCachePath;

	private Context mContext;

	/** Loading dialog */
	private ProgressDialog mProgressDialog;

	/** Progress bar in WebView when connecting */
	private ProgressBar mWebProgressView;

	/**
	 * Kept so onPause and onDestroy can interrupt a fetch that is still running.
	 */
	private GetBillingInfoThread mBillingThread;
	private SetProfileThread mSetProfileThread;

	private final Handler mHandler = new Handler();

	/**
	 * Set by a billing reply whose method is "setProfile", or by the first successful set-profile
	 * call; while true the select button calls setProfile instead of opening the web page.
	 */
	private boolean mSetProfile = false;

	/**
	 * These fields are written on a worker thread and read on the UI thread only after the
	 * matching Runnable has been posted.
	 */
	private int mNbTokens;
	private int mNbBasketProducts;
	private String mTextDesc;
	/**
	 * Compared against JsonThread.LoadResult.SUCCESS_CODE; set to 0 when the reply has no code or
	 * cannot be parsed.
	 */
	public int mProfileReturn;
	public boolean mSetInBasket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_product);

		mContext = this.getApplicationContext();
		// The query runs before moveToFirst and the column reads further down.
		mCursor = getCursor();

		// Local copy of a cover is kept as <cache>/products/<guid>.jpg.
		mProductsCachePath = mContext.getCacheDir() + File.separator + "products";
		// The parent must be a TabActivityGroup or this cast throws; dialogs are built on it
		// because this activity is embedded in the group.
		TabActivityGroup activity = (TabActivityGroup) this.getParent();
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage(getResources().getText(R.string.dialog_profile_loading));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);

		((TextView) findViewById(R.id.titleHeader)).setText(R.string.header_title_you_choose);
		mProductPanel = (LinearLayout) findViewById(R.id.productContainer);
		mProductPanelCreditDesc = (TextView) findViewById(R.id.creditDesc);
		mProductPanelCreditNumber = (TextView) findViewById(R.id.creditNumber);
		mProductPanelCover = (RemoteImageView) findViewById(R.id.imageCover);
		mProductPanelAuthor = (TextView) findViewById(R.id.author);
		mProductPanelTitle = (TextView) findViewById(R.id.title);
		mProductPanelDescription = (TextView) findViewById(R.id.description);
		mProductPanelButtonSelect = (TextView) findViewById(R.id.select_tone);
		mProductPanelButtonCondition = (TextView) findViewById(R.id.conditions);

		mBtnPlay = (ImageView) findViewById(R.id.player_play);
		mBtnStop = (ImageView) findViewById(R.id.player_stop);
		mProgressBar = (ProgressBar) findViewById(R.id.player_progress);

		mBtnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Swaps play for stop and shows the bar; the stop listener reverses this.
				mBtnPlay.setVisibility(View.INVISIBLE);
				mBtnStop.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);

				playSelectedItem(mProgressBar);
			}
		});

		mBtnStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				((WelcomeSoundApplication) getApplication()).stopStreaming();

				mBtnPlay.setVisibility(View.VISIBLE);
				mBtnStop.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		});

		mProductPanelButtonCondition.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openWebView("http://service.example/brw/conditions_particulieres_android.php");
			}
		});

		mProductPanelButtonSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mSetProfile) {
					openWebView(mWebViewUrl);
				} else {
					setProfile();
				}
			}
		});

		// The query must return at least one row, since the reads below take the first row without
		// checking.
		mCursor.moveToFirst();

		mGuid = mCursor.getString(mCursor.getColumnIndex("guid"));

		mProductPanelAuthor.setText(mCursor.getString(mCursor.getColumnIndex("author")));
		mProductPanelTitle.setText(mCursor.getString(mCursor.getColumnIndex("title")));
		// With guid "abc" the cover is looked for at <cache>/products/abc.jpg before the remote
		// image is used.
		mProductPanelCover.setLocalURI(mProductsCachePath + File.separator + mGuid + ".jpg");
		mProductPanelCover.setRemoteURI(mCursor.getString(mCursor.getColumnIndex("img")));
		mProductPanelCover.setDefaultResource(R.drawable.ph_list);
		mProductPanelCover.loadImage();

		mWebViewContainer = (RelativeLayout) findViewById(R.id.webview_container);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebProgressView = (ProgressBar) findViewById(R.id.webview_progress);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView follow every link itself, so the flow stays
				// inside this view.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Logger.i("ONSTART : " + url);
			}

			@Override
			public void onLoadResource(WebView view, String url) {

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// A finished URL containing "io_process" but not the second marker means the web
				// flow has ended: the view closes and the set-profile call starts.
				if (url.contains("io_process") && !url.contains("bouygtel")) {
					mWebProgressView.setVisibility(View.GONE);
					closeWebView();
					setProfile();
				}
				Logger.i("FINISHED : " + url);
				mWebProgressView.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Starts as "%s" so that if the asset cannot be read, the page is just the error
				// message.
				String summary = "%s";
				String message = getString(R.string.webview_error_description);

				try {
					InputStreamReader is = new InputStreamReader(getAssets().open("error.html"));
					BufferedReader reader = new BufferedReader(is, 8192);

					StringBuilder sb = new StringBuilder();
					String line;
					try {
						while ((line = reader.readLine()) != null) {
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
					summary = sb.toString();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// String.format puts the message into the template's %s; Uri.encode
				// percent-encodes the result for loadData.
				view.loadData(Uri.encode(String.format(summary, message)), "text/html", "utf-8");
			}
		});

		WebSettings ws = mWebView.getSettings();
		ws.setCacheMode(WebSettings.LOAD_NORMAL);
		ws.setJavaScriptEnabled(true);
		ws.setSupportMultipleWindows(false);

		// Restores the saved reply and renders it without a fetch; onBillingRetrieved then marks
		// billing as done, so onResume does not fetch again.
		if (savedInstanceState != null && savedInstanceState.containsKey("billingRetreiveDone")) {
			billingRetreiveDone = savedInstanceState.getBoolean("billingRetreiveDone");
			mNbTokens = savedInstanceState.getInt("mNbTokens");
			mTextDesc = savedInstanceState.getString("mTextDesc");
			onBillingRetrieved();
		}

	}

	private void setDescription(int desc) {
		mProductPanelDescription.setVisibility(View.VISIBLE);
		mProductPanelDescription.setText(desc);
	}

	/**
	 * An empty string hides the description instead of leaving a blank gap.
	 */
	private void setDescription(String desc) {
		if (desc.equals("")) {
			mProductPanelDescription.setVisibility(View.GONE);
		} else {
			mProductPanelDescription.setVisibility(View.VISIBLE);
		}
		mProductPanelDescription.setText(desc);
	}

	/**
	 * Set only by onBillingRetrieved; saved and restored, and checked by onResume to fetch at most
	 * once per instance.
	 */
	private boolean billingRetreiveDone = false;

	/**
	 * Runs on the UI thread. On the first success the panel offers activation and the conditions
	 * button switches to the user tab. Setting mSetProfile makes the next select press call the
	 * server again, and that second success shows the activated text and hides both buttons. Any
	 * other code shows the error dialog.
	 */
	protected void onSetProfileRetrieved() {
		hideProgressDialog();
		if (mProfileReturn == JsonThread.LoadResult.SUCCESS_CODE) {
			if (firstSetProfile) {
				setDescription(R.string.setProfile_isAvaible);
				mProductPanelDescription.setGravity(Gravity.CENTER_HORIZONTAL);
				mProductPanelButtonSelect.setText(R.string.setProfile_clickToActive);
				mProductPanelButtonSelect.setCompoundDrawables(null, null, null, null);
				mProductPanelButtonCondition.setText(R.string.setProfile_goToUserTab);
				mProductPanelButtonCondition.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						WelcomeSoundActivity mainActivity = (WelcomeSoundActivity) ProductActivity.this.getParent()
								.getParent();
						mainActivity.getTabHost().setCurrentTab(WelcomeSoundActivity.Tabs.USER.id);
					}
				});
				mSetProfile = true;
				mSetInBasket = false;
				firstSetProfile = false;
			} else {
				mProductPanelDescription.setText(R.string.setProfile_isActivated);
				mProductPanelDescription.setGravity(Gravity.CENTER_HORIZONTAL);
				mProductPanelButtonSelect.setVisibility(View.GONE);
				mProductPanelButtonCondition.setVisibility(View.GONE);
			}
		} else {
			showDialog(DIALOG_SETPROFILE_ERROR);
		}

	}

	/**
	 * Runs on the UI thread. The token banner appears only when there is at least one token, and
	 * "[euro]" in the text becomes the euro sign. Any exception is printed and billing is still
	 * marked done.
	 */
	private void onBillingRetrieved() {
		hideProgressDialog();
		try {
			if (mNbTokens > 0) {
				findViewById(R.id.bannerTokens).setVisibility(View.VISIBLE);
				mProductPanelCreditNumber.setText(String.valueOf(mNbTokens));
				mProductPanelCreditDesc
						.setText((mNbTokens > 0) ? R.string.credits_avaible : R.string.credits_none);
			} else {
				findViewById(R.id.bannerTokens).setVisibility(View.GONE);
			}
			setDescription(mTextDesc.replace("[euro]", "\u20ac"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		billingRetreiveDone = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys must match the ones onCreate reads back.
		outState.putBoolean("billingRetreiveDone", billingRetreiveDone);
		outState.putInt("mNbTokens", mNbTokens);
		outState.putString("mTextDesc", mTextDesc);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches only until one reply has been handled.
		if (!billingRetreiveDone) {
			retreiveBillingInfo();
		}
	}

	@Override
	protected void onPause() {
		// Interrupted threads are expected to check isInterrupted after their request.
		if (mSetProfileThread != null)
			mSetProfileThread.interrupt();
		if (mBillingThread != null)
			mBillingThread.interrupt();
		hideProgressDialog();
		((WelcomeSoundApplication) getApplication()).stopStreaming();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mSetProfileThread != null) {
			mSetProfileThread.interrupt();
			mSetProfileThread = null;
		}
		if (mBillingThread != null) {
			mBillingThread.interrupt();
			mBillingThread = null;
		}
		// Dismissed here, not hidden, and nulled so later show and hide calls do nothing.
		mProgressDialog.dismiss();
		mProgressDialog = null;
		((WelcomeSoundApplication) getApplication()).stopStreaming();
		super.onDestroy();
	}

	private void setProfile() {
		hideProgressDialog();
		showProgressDialog();
		// Each call starts a new thread and replaces the stored reference.
		mSetProfileThread = new SetProfileThread();
		mSetProfileThread.start();
	}

	private void retreiveBillingInfo() {
		hideProgressDialog();
		showProgressDialog();
		mBillingThread = new GetBillingInfoThread();
		mBillingThread.start();
	}

	private class GetBillingInfoThread extends HttpGetThread {
		@Override
		public void run() {
			try {
				String response = getUriContents("//service.example/android/WelcomeSoundV2/doo/get_billing_info/");

				// Left while loading: onResume fetches again.
				if (isInterrupted()) {
					return;
				}

				// An empty reply shows the unavailable dialog and posts nothing, so billing stays
				// not done and the next onResume fetches again.
				if (response == null || response.length() == 0) {
					Logger.i("Thread is interruped or response is empty. Stop treatment.");
					ProductActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideProgressDialog();
							showDialog(DIALOG_PROFILE_INDISPO);
						}
					});
					return;
				}
				Logger.i("hasProfile Response", response);
				// A malformed reply throws here and is handled by the catch below.
				JSONObject json = new JSONObject(response);
				parseBillingInfo(json);

			} catch (Exception e) {
				Logger.e("run() exception", e);
				// A reply that can't be read leaves no text and no page to open.
				parseBillingInfo(new JSONObject());
			}
			// Posted after both a parsed reply and a failed one.
			mHandler.post(mBillingRetrieved);
		}

		/**
		 * Each field falls back on its own. For example,
		 * {"nbTokens":3,"text":"2[euro]","method":"setProfile"} gives 0 basket products, 3 tokens,
		 * text "2[euro]" and mSetProfile true, with mWebViewUrl unchanged.
		 */
		private void parseBillingInfo(JSONObject json) {
			try {
				mNbBasketProducts = json.getInt("nbBasketProducts");
			} catch (Exception e) {
				mNbBasketProducts = 0;
			}

			try {
				mNbTokens = json.getInt("nbTokens");
			} catch (JSONException e) {
				mNbTokens = 0;
			}

			try {
				mTextDesc = json.getString("text");
			} catch (JSONException e) {
				mTextDesc = "";
			}

			try {
				// A method other than these two changes neither field; a missing method clears the
				// URL.
				if (json.getString("method").equals("webview")) {
					mWebViewUrl = json.getString("url");
				} else if (json.getString("method").equals("setProfile")) {
					mSetProfile = true;
				}
			} catch (JSONException e) {
				mWebViewUrl = "";
			}
		}
	}

	/**
	 * Posted through mHandler, which was created on the main thread, so the callback runs on the
	 * UI thread.
	 */
	final Runnable mBillingRetrieved = new Runnable() {
		@Override
		public void run() {
			onBillingRetrieved();
		}
	};

	final Runnable mSetProfileRetrieved = new Runnable() {
		@Override
		public void run() {
			onSetProfileRetrieved();
		}
	};

	private class SetProfileThread extends HttpGetThread {
		@Override
		public void run() {
			try {
				String inBasket;
				// With two basket products the first call sends in_basket=1; once a reply has
				// parsed, inBasketDone makes every later call send in_basket=0.
				if (mNbBasketProducts > 0 && !inBasketDone) {
					inBasket = "in_basket=1";
				} else {
					inBasket = "in_basket=0";
				}
				String response = getUriContents("//service.example/android/WelcomeSoundV2/doo/set_profile/?guid="
						+ mGuid + "&" + inBasket);
				Logger.i("TEST", "setProfile resonse" + response + " / " + isInterrupted());
				// Unlike the billing thread, here an interrupt after the request also shows the
				// unavailable dialog.
				if (response == null || response.length() == 0 || isInterrupted()) {
					Logger.i("Thread is interruped or response is empty. Stop treatment.");
					ProductActivity.this.runOnUiThread(new Runnable() {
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
				// Marked before the fields are parsed, so a reply without a code still counts as
				// having sent the basket flag.
				inBasketDone = true;
				parseSetProfileResponse(json);
			} catch (Exception e) {
				Logger.e("run() exception", e);
				// A reply that can't be read is a failure, whatever an earlier call returned.
				mProfileReturn = 0;
			}
			mHandler.post(mSetProfileRetrieved);
		}

		private void parseSetProfileResponse(JSONObject json) {
			try {
				mProfileReturn = json.getInt("code");
			} catch (JSONException e) {
				mProfileReturn = 0;
			}

			try {
				mSetInBasket = json.getBoolean("in_basket");
			} catch (Exception e) {
				mSetInBasket = false;
			}
		}
	}

	/**
	 * True until the first successful set-profile reply; it selects which of the two screens
	 * onSetProfileRetrieved shows.
	 */
	private boolean firstSetProfile = true;

	private boolean inBasketDone = false;

	/**
	 * Hides first so that the dialog is shown once; the null check covers calls after onDestroy.
	 */
	private void showProgressDialog() {
		hideProgressDialog();
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			// Hidden rather than dismissed so the same dialog can be shown again.
			mProgressDialog.hide();
		}
	}

	private void openWebView() {
		openWebView(String.format("http://service.example/brw/select.php?guid=%s", mGuid));
	}

	private void openWebView(String url) {
		// Clears the previous page, then swaps the product panel for the web view; closeWebView
		// swaps them back.
		mWebView.clearView();
		mWebView.loadUrl(url);
		mWebViewContainer.setVisibility(View.VISIBLE);
		mProductPanel.setVisibility(View.GONE);
	}

	protected void closeWebView() {
		mWebViewContainer.setVisibility(View.GONE);
		mProductPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * A tone_guid extra wins over tone_id. With neither, the selection is null, so every product
	 * is returned sorted by title and onCreate shows the first.
	 */
	protected Cursor getCursor() {
		Intent intent = getIntent();
		String selection = null;
		String[] selectionArgs = null;
		String toneGuid = intent.getStringExtra("tone_guid");
		if (toneGuid != null) {
			selection = "guid=?";
			selectionArgs = new String[] { toneGuid };
		} else {
			long toneid = intent.getLongExtra("tone_id", -1);
			if (toneid != -1) {
				selection = BaseColumns._ID + "=" + toneid;
			}
		}
		return managedQuery(WelcomeSound.Products.CONTENT_URI, PROJECTION, selection, selectionArgs, "title ASC");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// Back first closes an open web view. Otherwise it returns to the top list when there is
		// no category_id, or to that category's list, in the group's "categories" slot.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebViewContainer.getVisibility() == View.VISIBLE) {
				closeWebView();
				result = true;
			} else {
				long catId = this.getIntent().getLongExtra("category_id", -1);

				Intent i;
				if (catId == -1) {
					i = new Intent(this, TopsActivity.class);
				} else {
					i = new Intent(this, ProductsActivity.class);
				}
				i.putExtra("category_id", catId);
				((TabActivityGroup) (this.getParent())).replaceContentView("categories", i);
				result = true;
			}
		} else {
			// The search key is consumed; every other key returns false.
			result = keyCode == KeyEvent.KEYCODE_SEARCH;
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		TabActivityGroup activity = (TabActivityGroup) this.getParent();
		switch (id) {
		case DIALOG_PROFILE_INDISPO:
			dialog = new AlertDialog.Builder(activity).setMessage(
					R.string.dialog_temporarilyunavailable_description).setPositiveButton(
					R.string.dialog_generic_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The event is passed as null; onKeyDown never reads it.
							ProductActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
						}
					}).create();
			break;
		case DIALOG_SETPROFILE_ERROR:
			dialog = new AlertDialog.Builder(activity).setMessage(R.string.dialog_setProfileError_description)
					.setPositiveButton(R.string.dialog_generic_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							ProductActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
						}
					}).create();
			break;
		}
		return dialog;
	}

	public void playSelectedItem(final ProgressBar progressBar) {
		// Stays indeterminate until the player reports its first progress value.
		progressBar.setProgress(1);
		progressBar.setIndeterminate(true);

		String preuse = mCursor.getString(mCursor.getColumnIndex("preuse"));
		StreamingMediaPlayer mp = ((WelcomeSoundApplication) getApplication()).startStreaming(preuse);

		mp.setOnProgressChangeListener(new StreamingMediaPlayer.OnProgressChangeListener() {
			@Override
			public void onProgress(StreamingMediaPlayer streamingMediaPlayer, float progress) {
				// Values above 1 are ignored. A progress of 0.3 gives 30 with secondary 60; 0.6
				// gives 60 with secondary 120, capped at 100.
				if (progress > 1.0f) {
					return;
				}
				int p = (int) (100 * progress);
				progressBar.setIndeterminate(false);
				progressBar.setProgress(p);
				progressBar.setSecondaryProgress(Math.min(100, p * 2));
			}
		});
		mp.setOnCompletionListener(new StreamingMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion() {
				progressBar.setSecondaryProgress(0);
				progressBar.setProgress(0);
				// Reuses the stop listener to stop streaming and restore the buttons.
				mBtnStop.performClick();
			}
		});
	}

}
