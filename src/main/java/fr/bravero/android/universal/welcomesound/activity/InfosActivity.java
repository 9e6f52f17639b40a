/*
 * Shows the info screen, showing or hiding its promo block according to
 * WelcomeSoundActivity.DISPLAY_PROMO, and a close image that acts like the Back key.
 */
package fr.bravero.android.universal.welcomesound.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.bravero.android.universal.welcomesound.R;

public class InfosActivity extends Activity {

		@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_info);
		
		ImageView btnClose = (ImageView)findViewById(R.id.btn_close);
		LinearLayout promoLayout = (LinearLayout)findViewById(R.id.promo_layout);
		
		if(WelcomeSoundActivity.DISPLAY_PROMO){
			promoLayout.setVisibility(View.VISIBLE);
		} else {
			// GONE also frees the promo block's space in the layout, unlike INVISIBLE.
			promoLayout.setVisibility(View.GONE);
		}
		
		
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Delegates to the standard Back handling rather than calling finish directly.
				InfosActivity.this.onBackPressed();
			}
		});

	}
}
