/*
 * Not an assertion test but a run of the whole app. After launch it selects each
 * WelcomeSoundActivity tab by its id and lets the looper and background work run for about 1.5
 * seconds. It then prints the visible texts of the window and of any dialog showing, and draws the
 * window into a PNG named after the tab. Native graphics mode makes the drawn pictures real
 * pixels.
 */
package fr.bravero.android.universal.welcomesound;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.bravero.android.universal.welcomesound.activity.WelcomeSoundActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: launches the app as Android would (its launcher under its
 * Application) against the web service stub, lets it sync and flip to the tabs, then shows each
 * tab in turn, printing the texts it shows and saving its picture under target/screens/.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void startTheApp() throws IOException {
		launch();
		File dir = new File("target/screens");
		dir.mkdirs();
		for (WelcomeSoundActivity.Tabs tab : WelcomeSoundActivity.Tabs.values()) {
			// Selecting through the host instead of tapping uses the tab's id as the index.
			main.getTabHost().setCurrentTab(tab.id);
			// Lets the tab's screen load its data and pictures.
			long end = System.currentTimeMillis() + 1500;
			// The condition depends only on time, so waitFor keeps running the looper for the
			// whole period.
			waitFor(() -> System.currentTimeMillis() > end);

			View root = main.getWindow().getDecorView();
			StringBuilder texts = new StringBuilder();
			collectTexts(root, texts);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				texts.append(" | dialog: ");
				collectTexts(dialog.getWindow().getDecorView(), texts);
				// The dialog is dismissed so the next tab starts without it.
				dialog.dismiss();
			}
			System.out.println("== " + tab.name() + ":" + texts);

			// The bitmap has the window's size, and the whole view tree is drawn into it.
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			try (FileOutputStream out = new FileOutputStream(new File(dir, tab.name().toLowerCase() + ".png"))) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A hidden view is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text falls back to the hint; a view with neither adds nothing.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				texts.append(" [").append(shown).append(']');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
