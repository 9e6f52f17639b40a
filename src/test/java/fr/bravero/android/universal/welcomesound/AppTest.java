/*
 * Base for Robolectric tests that drive WelcomeSoundActivity: each test restarts the web service
 * stub, launches the activity through an ActivityController and tears it down afterwards. The
 * helpers reach into two levels of tabs: main's current activity is the tab's group, and that
 * group's current activity is the screen shown. waitFor runs the main looper in 100 ms steps while
 * sleeping in real time, so both posted UI work and background threads advance; it fails after 20
 * seconds.
 */
package fr.bravero.android.universal.welcomesound;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fr.bravero.android.universal.welcomesound.activity.WelcomeSoundActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import stubs.WebServiceStub;

/** Launches the app as its launcher activity against the web service stub. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ActivityController<WelcomeSoundActivity> controller;
	protected WelcomeSoundActivity main;

	@Before
	public void startStub() {
		WebServiceStub.start();
		// Calling reset after start clears anything an earlier test set, such as a replaced
		// catalogue.
		WebServiceStub.reset();
		// Cleared before each launch so every test starts from the same flag value.
		WelcomeSoundActivity.DISPLAY_PROMO = false;
	}

	@After
	public void closeApp() {
		if (controller != null) {
			// The lifecycle is walked in order so the activity's stop and destroy code runs
			// between tests.
			controller.pause().stop().destroy();
		}
	}

	/** Starts the launcher and waits until the splash has flipped to the tabs. */
	protected WelcomeSoundActivity launch() {
		start();
		// The tab host only becomes visible once the splash has flipped.
		waitFor(() -> main.findViewById(android.R.id.tabhost).getVisibility() == View.VISIBLE);
		return main;
	}

	protected void start() {
		// A phone's screen is touched, so lists select no row by themselves.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// setup runs create, start and resume.
		controller = Robolectric.buildActivity(WelcomeSoundActivity.class).setup();
		main = controller.get();
	}

	/** The screen shown in the current tab. */
	protected Activity screen() {
		// The cast holds only when each tab's activity is an ActivityGroup.
		return ((android.app.ActivityGroup) main.getCurrentActivity()).getCurrentActivity();
	}

	/** Taps the indicator of a tab in the tab bar. */
	protected void tapTab(WelcomeSoundActivity.Tabs tab) {
		((ViewGroup) main.findViewById(android.R.id.tabs)).getChildAt(tab.id).performClick();
	}

	/** Back, as Android hands it on: to the shown screen, then to its tab's group. */
	protected void pressBack() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		Activity group = main.getCurrentActivity();
		// dispatchKeyEvent returns whether a view consumed the key; only an unconsumed Back
		// reaches the group.
		if (!screen().getWindow().getDecorView().dispatchKeyEvent(back)) {
			group.getWindow().getDecorView().dispatchKeyEvent(back);
		}
	}

	/** The row views of a list, laid out. */
	protected static View row(ListView list, int position) {
		// The rows are laid out so getChildAt has children. The index is a child index, so only
		// rows that fit on screen can be reached.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	/** The message of the alert dialog shown last, if it is showing. */
	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when there is no dialog or the dialog was dismissed.
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}

	protected static void waitForDialog(int message) {
		String text = RuntimeEnvironment.getApplication().getString(message);
		waitFor(() -> text.equals(dialogMessage()));
	}

	protected static void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The main looper runs so that work posted by the click happens before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits for the condition without running the main looper. */
	protected static void waitForRealTime(BooleanSupplier condition) {
		// Returns after 20 seconds without failing, leaving the caller to check the result.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			sleep();
		}
	}

	/** Runs the main looper, its clock moving on, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// fail throws, which ends the loop.
				fail("condition not met in time");
			}
			// Advances the looper's clock by 100 ms so delayed posts come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
