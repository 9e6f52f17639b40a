package fr.bravero.android.universal.welcomesound;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import fr.bravero.android.universal.welcomesound.activity.WelcomeSoundActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.WebServiceStub;

/** Launches the app as its launcher activity against the web service stub. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ActivityController<WelcomeSoundActivity> controller;
	protected WelcomeSoundActivity main;

	@Before
	public void startStub() {
		WebServiceStub.start();
		WebServiceStub.reset();
		WelcomeSoundActivity.DISPLAY_PROMO = false;
	}

	@After
	public void closeApp() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Starts the launcher and waits until the splash has flipped to the tabs. */
	protected WelcomeSoundActivity launch() {
		controller = Robolectric.buildActivity(WelcomeSoundActivity.class).setup();
		main = controller.get();
		waitFor(() -> main.findViewById(android.R.id.tabhost).getVisibility() == View.VISIBLE);
		return main;
	}

	/** The screen shown in the current tab. */
	protected Activity screen() {
		return ((android.app.ActivityGroup) main.getCurrentActivity()).getCurrentActivity();
	}

	/** Runs the main looper, its clock moving on, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
