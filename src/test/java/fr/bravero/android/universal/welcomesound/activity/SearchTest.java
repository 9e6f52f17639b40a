/*
 * Tests the Search tab's keyword box: suggestions for part of an author or title, opening a picked
 * match, and the no-result hint. It also checks that the hint's self-reposting check is stopped
 * when the screen is destroyed. keyword() launches, waits for the Top list, switches to the Search
 * tab and returns its AutoCompleteTextView.
 */
package fr.bravero.android.universal.welcomesound.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import fr.bravero.android.universal.welcomesound.AppTest;
import fr.bravero.android.universal.welcomesound.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SearchTest extends AppTest {

	private AutoCompleteTextView keyword() {
		launch();
		waitFor(() -> ((TopsActivity) screen()).getListAdapter().getCount() == 5);
		tapTab(WelcomeSoundActivity.Tabs.SEARCH);
		return (AutoCompleteTextView) screen().findViewById(R.id.keyword);
	}

	@Test
	public void partOfAnAuthorOrTitleListsTheMatchesAndPickingOneOpensIt() {
		AutoCompleteTextView keyword = keyword();
		// The single match for "lune" is titled Néon bleu, so the match comes from a column other
		// than the title.
		keyword.setText("lune");
		ListAdapter suggestions = keyword.getAdapter();
		waitFor(() -> suggestions.getCount() == 1);
		Cursor match = (Cursor) suggestions.getItem(0);
		assertEquals("Néon bleu", match.getString(match.getColumnIndex("title")));

		keyword.setText("zone");
		// Column 3 of the suggestion cursor holds the title. The wait lasts until the filter has
		// replaced the previous match.
		waitFor(() -> suggestions.getCount() == 1 && ((Cursor) suggestions.getItem(0)).getString(3).equals("Zone industrielle"));

		// The listener gets a null parent and a null view, so it has to work from the row id
		// alone.
		keyword.getOnItemClickListener().onItemClick(null, null, 0, suggestions.getItemId(0));
		assertTrue(screen() instanceof ProductResultActivity);
		assertEquals("Zone industrielle", text(screen(), R.id.title));

		pressBack();
		assertTrue(screen() instanceof SearchActivity);
	}

	@Test
	public void noMatchGivesTheHint() {
		AutoCompleteTextView keyword = keyword();
		keyword.setText("xyzw");
		// A key press follows setText, as typing would, before the wait for the error hint.
		keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
		waitFor(() -> keyword.getError() != null);
		assertEquals(screen().getString(R.string.search_no_result), keyword.getError().toString());

		// The check, which posts itself again, ends with the screen.
		Activity search = screen();
		controller.pause().stop().destroy();
		controller = null;
		// The handler and the task are read by field name, so renaming mHandler or mErrorTask
		// breaks this check.
		Handler handler = ReflectionHelpers.getField(search, "mHandler");
		assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(search, "mErrorTask")));
	}
}
