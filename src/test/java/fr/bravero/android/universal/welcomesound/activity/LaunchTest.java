package fr.bravero.android.universal.welcomesound.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import fr.bravero.android.universal.welcomesound.AppTest;

import org.junit.Test;

public class LaunchTest extends AppTest {

	@Test
	public void splashFlipsToTheTabsAfterTheSync() {
		launch();
		assertEquals(View.GONE, main.findViewById(fr.bravero.android.universal.welcomesound.R.id.splash).getVisibility());
		assertTrue(screen() instanceof TopsActivity);
	}
}
