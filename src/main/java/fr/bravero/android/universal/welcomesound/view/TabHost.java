/*
 * A minimal tab host. addTab inflates an indicator into android:id/tabs and stores the spec at the
 * next index. setCurrentTab starts that spec's intent through the LocalActivityManager under its
 * tag and swaps the returned window into android:id/tabcontent. setup must be called before the
 * first addTab, because adding the first tab selects it at once.
 */
package fr.bravero.android.universal.welcomesound.view;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.bravero.android.universal.welcomesound.R;

import java.util.ArrayList;

/**
 * Tab host of layout/main: a bar of icon-only indicators (android:id/tabs) and a content area
 * (android:id/tabcontent) showing the window of the tab's activity, run by the given
 * LocalActivityManager under the tab's tag.
 */
public class TabHost extends LinearLayout {

	/**
	 * Builds a tab; the host reads its tag, icon and intent directly.
	 */
	public class TabSpec {

		private final String mTag;
		private Drawable mIndicator;
		private Intent mIntent;

		private TabSpec(String tag) {
			mTag = tag;
		}

		public TabSpec setIndicator(Drawable icon) {
			mIndicator = icon;
			return this;
		}

		public TabSpec setContent(Intent intent) {
			mIntent = intent;
			return this;
		}
	}

	private final ArrayList<TabSpec> mTabSpecs = new ArrayList<TabSpec>();
	private final ArrayList<View> mIndicators = new ArrayList<View>();
	private LocalActivityManager mLocalActivityManager;
	/**
	 * -1 means no tab has been shown yet.
	 */
	private int mCurrentTab = -1;

	public TabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(LocalActivityManager activityManager) {
		mLocalActivityManager = activityManager;
	}

	public TabSpec newTabSpec(String tag) {
		return new TabSpec(tag);
	}

	public void addTab(TabSpec spec) {
		// The index is the tab's position both in the list and in the bar, captured for its click
		// listener.
		final int index = mTabSpecs.size();
		ViewGroup tabs = (ViewGroup) findViewById(android.R.id.tabs);
		// Inflating with the bar as parent, without attaching, gives the indicator layout params
		// that suit the bar.
		View indicator = LayoutInflater.from(getContext()).inflate(R.layout.tab_indicator, tabs, false);
		((ImageView) indicator.findViewById(R.id.icon)).setImageDrawable(spec.mIndicator);
		indicator.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCurrentTab(index);
			}
		});
		tabs.addView(indicator);
		mIndicators.add(indicator);
		mTabSpecs.add(spec);

		if (mCurrentTab == -1) {
			// Only the first tab added is selected automatically.
			setCurrentTab(0);
		}
	}

	/**
	 * Selecting the tab already shown hands its intent again to the tab's activity
	 * (onNewIntent), which returns it to its first screen.
	 */
	public void setCurrentTab(int index) {
		// An out-of-range index is ignored.
		if (index < 0 || index >= mTabSpecs.size()) {
			return;
		}
		TabSpec spec = mTabSpecs.get(index);
		Intent intent = spec.mIntent;
		if (index == mCurrentTab) {
			// The intent is copied, so the stored intent never gains the flag.
			intent = new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		// The manager keeps activities by tag, so each tab holds its own activity and window.
		View content = mLocalActivityManager.startActivity(spec.mTag, intent).getDecorView();

		FrameLayout tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
		// Re-adding is skipped when the window is already shown, as on reselection.
		if (content.getParent() != tabContent) {
			tabContent.removeAllViews();
			tabContent.addView(content, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		for (int i = 0; i < mIndicators.size(); i++) {
			mIndicators.get(i).setSelected(i == index);
		}
		mCurrentTab = index;
	}
}
