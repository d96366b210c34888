/*
 * Shows the three guide layouts as swipeable pages in a ViewPager, each inflated once up front and
 * added to or removed from the pager as it scrolls. A tap on the last page's button marks the
 * first run done, prepares the local music, opens the main screen and closes the guide.
 */
package com.jalroria.music.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.jalroria.music.R;
import com.jalroria.music.app.BaseActivity;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.ui.fragment.MainFragment;
import com.jalroria.music.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页: the first-run pages. The button on the last page leaves the guide for the main screen.
 */
public class GuideActivity extends BaseActivity {
	/**
	 * Pages appear in this order; the last one must hold the third_guide button.
	 */
	private static final int[] PAGES = { R.layout.what_new_one, R.layout.what_new_two, R.layout.what_new_three };
	private List<View> views = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide);

		LayoutInflater inflater = LayoutInflater.from(this);
		for (int page : PAGES) {
			views.add(inflater.inflate(page, null));
		}
		views.get(PAGES.length - 1).findViewById(R.id.third_guide).setOnClickListener(this);

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The same inflated view is handed back each time, since the views are built only
				// once in onCreate.
				container.addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.third_guide) {
			// This version has now run: later launches go straight to the main screen.
			SharePreference.putFirstIn(mContext, false);
			// Both calls run on the UI thread, before the main screen is opened.
			MusicApplication.copyAssertToData();
			MusicApplication.initLocalFileMusic();
			UIHelper.jump(mContext, MainFragment.class, true);
			// Closing the guide keeps Back on the main screen from returning to it.
			finish();
		}
	}
}
