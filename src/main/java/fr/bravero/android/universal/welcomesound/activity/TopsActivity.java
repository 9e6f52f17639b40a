/*
 * A product list of top-flagged rows in top order, built on ProductsActivity, where back opens the
 * quit dialog of the main activity two levels up and search is swallowed.
 */
package fr.bravero.android.universal.welcomesound.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;

import fr.bravero.android.universal.welcomesound.provider.WelcomeSound;

public class TopsActivity extends ProductsActivity {
	
	@Override
	protected Uri getDataUri(){
		// The provider groups this URI by guid, giving one row per product.
		return WelcomeSound.Products.CONTENT_URI_UNIQ;
	}

	
	@Override
	protected Cursor getCursor() {
		
	    final Intent intent = getIntent();

	    // Reads the launching intent's data URI, keeping rows with top equal to 1 sorted by
	    // top_order; managedQuery ties the cursor to this activity's lifecycle.
	    return managedQuery(
	    	intent.getData(),
	    	PROJECTION,
	    	WelcomeSound.Products.TOP+"=1",
	    	null,
	    	WelcomeSound.Products.TOP_SORT_ORDER
	    );
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;
		
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	
        	TabActivityGroup parentActivityGroup = (TabActivityGroup)this.getParent();
        	WelcomeSoundActivity main = (WelcomeSoundActivity) parentActivityGroup.getParent();
        	main.showDialog(WelcomeSoundActivity.DIALOG_QUIT_APPLICATION);
        	handled = true;
        }else if(keyCode == KeyEvent.KEYCODE_SEARCH){
        	handled = true;
		}
        
		// Keys other than back and search return false, so the caller goes on with its own
		// handling.
		return handled;
	}
	
	
 };
