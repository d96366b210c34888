/*
 * Pull-to-refresh is a small state machine around the header's top margin. onLayout must run
 * first: it measures the header, hides it and sets loadOnce, and until then onTouchEvent ignores
 * every gesture. onInterceptTouchEvent takes a downward drag away from the content only when the
 * content is at its top. onTouchEvent then moves the header and sets currentStatus, and
 * updateHeaderView redraws the header only when that status changes. A release past the threshold
 * starts onRefresh on a new thread, and finishRefreshing posts the reset back to the UI thread.
 */
package com.jalroria.music.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalroria.music.R;

/**
 * Pull to refresh: a vertical layout that puts the pull_to_refresh header above its own child (the
 * scrolling content). Pulling the content down while it is at its top shows the header; releasing
 * once the whole header is out runs the listener's onRefresh on a thread of its own, and the header
 * stays until finishRefreshing. The last refresh time is kept per id in the preferences.
 */
public class RefreshableView extends LinearLayout {

	/**
	 * A null listener still lets a release reach the refreshing state, and the header then stays
	 * there until finishRefreshing is called.
	 */
	public interface PullToRefreshListener {
		/** Runs off the UI thread; it ends by calling finishRefreshing. */
		void onRefresh();
	}

	/**
	 * currentStatus moves between these values in onTouchEvent and finishRefreshing, and
	 * updateHeaderView compares it with lastStatus.
	 */
	private static final int STATUS_PULL_TO_REFRESH = 0;
	private static final int STATUS_RELEASE_TO_REFRESH = 1;
	private static final int STATUS_REFRESHING = 2;
	private static final int STATUS_REFRESH_FINISHED = 3;

	/**
	 * These spans drive the relative update-time text; a month counts as 30 days and a year as 12
	 * such months, that is 360 days.
	 */
	private static final long ONE_MINUTE = 60 * 1000;
	private static final long ONE_HOUR = 60 * ONE_MINUTE;
	private static final long ONE_DAY = 24 * ONE_HOUR;
	private static final long ONE_MONTH = 30 * ONE_DAY;
	private static final long ONE_YEAR = 12 * ONE_MONTH;

	/**
	 * The id is appended to this key, so id 7 stores under updated_at7 and the default id -1 under
	 * updated_at-1.
	 */
	private static final String UPDATED_AT = "updated_at";

	private PullToRefreshListener mListener;
	private SharedPreferences preferences;
	private int mId = -1;

	private View header;
	private ProgressBar progressBar;
	private ImageView arrow;
	private TextView description;
	private TextView updateAt;
	private MarginLayoutParams headerLayoutParams;
	private View content;

	/**
	 * This is the negated header height; a top margin of this value hides exactly the whole header
	 * above the top edge.
	 */
	private int hideHeaderHeight;
	/**
	 * Both fields start equal, so calling updateHeaderView before any status change redraws
	 * nothing.
	 */
	private int currentStatus = STATUS_REFRESH_FINISHED;
	private int lastStatus = currentStatus;
	/**
	 * yDown is a raw screen Y because the content moves as the header margin changes, and a
	 * view-relative Y would shift with it.
	 */
	private float yDown;
	private int touchSlop;
	private boolean loadOnce;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, this, false);
		progressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
		arrow = (ImageView) header.findViewById(R.id.arrow);
		description = (TextView) header.findViewById(R.id.description);
		updateAt = (TextView) header.findViewById(R.id.updated_at);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOrientation(VERTICAL);
		// The header is added at index 0, so the content from the layout file is child 1, which
		// onLayout reads.
		addView(header, 0);
		refreshUpdatedAtValue();
	}

	/** The id keeps the last refresh time of this list apart from other lists'. */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
		mId = id;
		// The shown time is read again because it is stored under the new id.
		refreshUpdatedAtValue();
	}

	/** Ends a refresh: notes the time and hides the header. May be called from any thread. */
	public void finishRefreshing() {
		// Posting runs the reset on the UI thread, since onRefresh calls this method from its
		// worker thread.
		post(new Runnable() {
			@Override
			public void run() {
				currentStatus = STATUS_REFRESH_FINISHED;
				preferences.edit().putLong(UPDATED_AT + mId, System.currentTimeMillis()).commit();
				setHeaderTopMargin(hideHeaderHeight);
				updateHeaderView();
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// the header starts just above the top edge, out of sight
		if (!loadOnce && header.getHeight() > 0) {
			hideHeaderHeight = -header.getHeight();
			headerLayoutParams = (MarginLayoutParams) header.getLayoutParams();
			content = getChildAt(1);
			loadOnce = true;
			setHeaderTopMargin(hideHeaderHeight);
		}
	}

	/** True while the content cannot scroll further up, so a pull moves the header instead. */
	private boolean ableToPull() {
		return content != null && !content.canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			yDown = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float distance = event.getRawY() - yDown;
			// Only a downward drag beyond the touch slop is taken: with a slop of 8 px, a 5 px
			// drag stays with the content.
			if (distance > touchSlop && ableToPull() && currentStatus != STATUS_REFRESHING) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before the first layout headerLayoutParams is still null, and during a refresh every
		// event is swallowed so the header cannot move.
		if (!loadOnce || currentStatus == STATUS_REFRESHING) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			yDown = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			int distance = (int) (event.getRawY() - yDown);
			// An upward drag, or content that can scroll up again, snaps the header back out of
			// sight.
			if (distance <= 0 || !ableToPull()) {
				setHeaderTopMargin(hideHeaderHeight);
				currentStatus = STATUS_REFRESH_FINISHED;
				break;
			}
			// the header follows the finger at half its speed
			int topMargin = distance / 2 + hideHeaderHeight;
			// For a 120 px header, hideHeaderHeight is -120. A 200 px drag gives 100 - 120 = -20,
			// so the status is pull; a 260 px drag gives 10, so the status is release.
			currentStatus = topMargin > 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
			setHeaderTopMargin(topMargin);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
				currentStatus = STATUS_REFRESHING;
				// A top margin of 0 shows the whole header for as long as the refresh lasts.
				setHeaderTopMargin(0);
				new Thread() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onRefresh();
						}
					}
				}.start();
			} else {
				currentStatus = STATUS_REFRESH_FINISHED;
				setHeaderTopMargin(hideHeaderHeight);
			}
			break;
		}
		updateHeaderView();
		return true;
	}

	private void setHeaderTopMargin(int topMargin) {
		headerLayoutParams.topMargin = topMargin;
		header.setLayoutParams(headerLayoutParams);
	}

	private void updateHeaderView() {
		// The early return keeps move events from resetting the same texts on every step; the
		// finished status has no branch because the header is hidden then.
		if (lastStatus == currentStatus) {
			return;
		}
		lastStatus = currentStatus;
		if (currentStatus == STATUS_PULL_TO_REFRESH) {
			description.setText(getResources().getString(R.string.pull_to_refresh));
			arrow.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrow.setRotation(0);
		} else if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
			description.setText(getResources().getString(R.string.release_to_refresh));
			arrow.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrow.setRotation(180);
		} else if (currentStatus == STATUS_REFRESHING) {
			description.setText(getResources().getString(R.string.refreshing));
			progressBar.setVisibility(View.VISIBLE);
			arrow.setVisibility(View.GONE);
		}
		refreshUpdatedAtValue();
	}

	private void refreshUpdatedAtValue() {
		// -1 is the default for an id that has never been refreshed.
		long lastUpdateTime = preferences.getLong(UPDATED_AT + mId, -1);
		long timePassed = System.currentTimeMillis() - lastUpdateTime;
		String updateAtValue;
		if (lastUpdateTime == -1) {
			updateAtValue = getResources().getString(R.string.not_updated_yet);
		} else if (timePassed < 0) {
			updateAtValue = getResources().getString(R.string.time_error);
		} else if (timePassed < ONE_MINUTE) {
			updateAtValue = getResources().getString(R.string.updated_just_now);
		} else if (timePassed < ONE_HOUR) {
			// Integer division rounds down: 150000 ms gives 150000 / 60000 = 2 minutes.
			updateAtValue = getResources().getString(R.string.updated_at, (timePassed / ONE_MINUTE) + "分钟");
		} else if (timePassed < ONE_DAY) {
			updateAtValue = getResources().getString(R.string.updated_at, (timePassed / ONE_HOUR) + "小时");
		} else if (timePassed < ONE_MONTH) {
			updateAtValue = getResources().getString(R.string.updated_at, (timePassed / ONE_DAY) + "天");
		} else if (timePassed < ONE_YEAR) {
			updateAtValue = getResources().getString(R.string.updated_at, (timePassed / ONE_MONTH) + "个月");
		} else {
			updateAtValue = getResources().getString(R.string.updated_at, (timePassed / ONE_YEAR) + "年");
		}
		updateAt.setText(updateAtValue);
	}
}
