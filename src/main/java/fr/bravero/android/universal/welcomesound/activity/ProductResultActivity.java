/*
 * Product screen opened from search results: behaves like ProductActivity, except that Back, once
 * the web view is closed, returns to SearchActivity in the group's "categories" slot.
 */
package fr.bravero.android.universal.welcomesound.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

public class ProductResultActivity extends ProductActivity {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebViewContainer.getVisibility() == View.VISIBLE) {
				closeWebView();
				result = true;
			} else {
				Intent i = new Intent(ProductResultActivity.this, SearchActivity.class);
				((TabActivityGroup) getParent()).replaceContentView("categories", i);
				result = true;
			}
		} else {
			result = keyCode == KeyEvent.KEYCODE_SEARCH;
		}
		return result;
	}
}
