/*
 * Search screen whose auto-complete field draws suggestions from the unique-products URI, matching
 * the typed text anywhere in author or title without regard to case, sorted by author then title.
 * Picking a suggestion reads that row's category from the adapter's cursor and asks the enclosing
 * tab group to swap in the product result screen. A handler task sets a no-result error while more
 * than two characters are typed and no suggestion list is open.
 */
package fr.bravero.android.universal.welcomesound.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import fr.bravero.android.universal.welcomesound.R;
import fr.bravero.android.universal.welcomesound.provider.WelcomeSound;
import fr.bravero.android.universal.welcomesound.util.Logger;
import fr.bravero.android.universal.welcomesound.util.XitiCall;

public class SearchActivity extends Activity {
	
	private static String TAG = "SearchActivity";
	
	private Context mContext;
	
	private AutoCompleteTextView mAutoCompleteTextView;
	
	private final Handler mHandler = new Handler();

	/**
	 * Delay in milliseconds before the first no-result check after a key, and between later checks
	 * of the same task.
	 */
	long mErrorDelay = 1000;
	
	/**
	 * _ID becomes the id handed to the item click listener, CATEGORY_ID is read on selection, and
	 * TITLE and AUTHOR fill each suggestion row.
	 */
	protected static final String[] PROJECTION =
        new String[] {
			WelcomeSound.Products._ID,
			WelcomeSound.Products.CATEGORY_ID,
            WelcomeSound.Products.AUTHOR,
            WelcomeSound.Products.TITLE
		};
	
	/**
	 * Sets the no-result error when more than 2 characters are typed and no suggestion popup is
	 * showing. It posts itself again every mErrorDelay, so once started it keeps running until
	 * onDestroy removes it.
	 */
	private final Runnable mErrorTask = new Runnable(){
		  public void run(){

			  if(mAutoCompleteTextView.getText().length() > 2 && !mAutoCompleteTextView.isPopupShowing()){
				  mAutoCompleteTextView.setError(getResources().getString(R.string.search_no_result));
			  }
			  mHandler.postDelayed(this, mErrorDelay);
		  }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.screen_search);
	    
	    mAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.keyword);
	    ((TextView) findViewById(R.id.titleHeader)).setText(R.string.search_title);


	    mContext = getApplicationContext();
	
		// The adapter starts with no cursor; the filter query provider below supplies a new one
		// each time the typed text is filtered.
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this.getApplicationContext(), R.layout.item_search, null, new String[] { WelcomeSound.Products.TITLE, WelcomeSound.Products.AUTHOR }, new int[] { R.id.title,  R.id.author });
		// The converter returns an empty string, so choosing a suggestion puts no author or title
		// into the field.
		adapter.setCursorToStringConverter(new SearchCursorConverter());
		
		adapter.setFilterQueryProvider(new FilterQueryProvider(){
			
			public Cursor runQuery(CharSequence constraint) {

		    	String selection = null;
		    	
		    	String[] args = null;
		    
		    	// A null constraint leaves selection and args null, so the query returns every
		    	// unique product.
		    	if (constraint != null) {
		      
			        selection = "UPPER(" + WelcomeSound.Products.AUTHOR + ") GLOB ? OR ";
			        selection += "UPPER(" + WelcomeSound.Products.TITLE + ") GLOB ? ";
			        
			        // GLOB is case-sensitive, so both the columns and the pattern are upper-cased;
			        // typing "abc" gives "*ABC*", which matches the text anywhere in author or
			        // title.
			        String filter = "*"+constraint.toString().toUpperCase()+"*";
		        	
		        	args = new String[] { filter, filter }; 
		        	
		        	Logger.i(TAG, "Search buffer: "+selection);
		      }
		    
		      // The provider groups this URI by guid, so each product appears once among the
		      // suggestions.
		      return getContentResolver().query(
					WelcomeSound.Products.CONTENT_URI_UNIQ,
					PROJECTION,
					selection,
					args,
					WelcomeSound.Products.AUTHOR+" ASC, "+WelcomeSound.Products.TITLE+" ASC"
				);
		      
			}
		});
	    mAutoCompleteTextView.setAdapter(adapter);
	    
	    mAutoCompleteTextView.setOnKeyListener(new View.OnKeyListener(){

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Every key event with more than two characters typed schedules a check; returning
				// false lets the field still handle the key.
				if(((AutoCompleteTextView)v).getText().length() > 2)
					mHandler.postDelayed(mErrorTask, mErrorDelay);
				return false;
			}
	    	
	    });
	    
	    mAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	        	
	        	XitiCall reportPage = new XitiCall("Catalogue::Recherche::SelectionResultat");
	        	reportPage.start();
	        	
	        	// The cursor comes from the last filter query, so position indexes the same rows
	        	// the list shows.
	        	Cursor cursor = adapter.getCursor();
	        	
	        	cursor.moveToPosition(position);
	        	long categoryId = cursor.getLong(cursor.getColumnIndex(WelcomeSound.Products.CATEGORY_ID));
	        	
	        	Intent i = new Intent(mContext, ProductResultActivity.class);
	        	i.putExtra("category_id", categoryId);
	        	// id is the row's _ID, as the adapter takes it from the cursor.
	        	i.putExtra("tone_id", id);
	        	
	        	// This screen must run inside a TabActivityGroup, or this cast throws.
	        	TabActivityGroup parentActivitiesGroup = ((TabActivityGroup)SearchActivity.this.getParent());

	        	// "product/" plus the category id becomes the local activity id the group starts
	        	// the result screen under.
	        	parentActivitiesGroup.replaceContentView("product/"+categoryId, i);
	        	
	        }
	      });
	    
	    XitiCall reportPage = new XitiCall("Catalogue::Recherche::Saisie");
    	reportPage.start();
   
	}
	
	@Override
	protected void onDestroy() {
		// The no-result check reposts itself; it ends with the screen.
		mHandler.removeCallbacks(mErrorTask);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  
	    // Only the search key is consumed; every other key returns false without calling super.
	    return (keyCode == KeyEvent.KEYCODE_SEARCH);
	}
	  


	/**
	 * Converter used when a suggestion is chosen; for any row it yields an empty string.
	 */
	public class SearchCursorConverter implements SimpleCursorAdapter.CursorToStringConverter {

		public CharSequence convertToString(Cursor theCursor) {
			return "";
		}
		
	}
	
 };
