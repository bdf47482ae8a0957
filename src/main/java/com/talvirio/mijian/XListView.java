/*
 * onTouchEvent drives both gestures. Each move grows or shrinks the header's inner container at a
 * damped rate. On release the list either starts a refresh or snaps the header shut, and an upward
 * drag longer than the touch slop that ends at the last row starts a load-more, either at once or
 * when a fling settles. The two flags mPullRefreshing and mPullLoading are the shared state that
 * blocks a new pull or load while one runs, and only stopRefresh and stopLoadMore clear them. The
 * pulled height lives in the container's layout params and is read back from there, not kept in a
 * field.
 */
package com.talvirio.mijian;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView with a pull-to-refresh header (always at position 0) and a load-more footer (after
 * the last item). Pulling the header down past its height and letting go calls onRefresh;
 * dragging up at the end of the list, or tapping the footer, calls onLoadMore while loading is
 * enabled. Each stays in progress until the owner calls stopRefresh or stopLoadMore, and no new
 * one starts meanwhile.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListViewListener;
	private View mHeaderView;
	private View mHeaderContainer;
	private View mHeaderContent;
	private TextView mHeaderHint, mHeaderTime;
	private ProgressBar mHeaderProgressBar;
	/**
	 * Read from the content view's declared layout height, so that view needs a fixed height in
	 * the layout. Pulling past it arms a refresh, and a running refresh holds the header at it.
	 */
	private int mHeaderHeight;
	private View mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgressBar;
	private boolean mEnablePullLoad;
	private boolean mPullRefreshing;
	private boolean mPullLoading;
	/**
	 * Set on release when the finger ended more than the touch slop above where it went down. It
	 * is kept until the next down so the scroll listener can start a load-more once a fling stops
	 * at the end.
	 */
	private boolean mPulledUp;
	/**
	 * -1 means no move has been seen since the last release; the first ACTION_MOVE then seeds both
	 * Y values, which covers gestures whose ACTION_DOWN this view did not receive.
	 */
	private float mLastY = -1;
	private float mDownY;
	private int mTouchSlop;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		// An upward drag shorter than this slop counts as a tap, not a pull for more.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent, so its list-row params are set by hand.
		mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		// A list measures a row of height 0 as wrap_content, so the header's inner container
		// takes the pulled height.
		mHeaderContainer = mHeaderView.findViewById(R.id.xlistview_header_container);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderProgressBar = (ProgressBar) mHeaderView
				.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		// Added as not selectable, so the header row ignores item clicks.
		addHeaderView(mHeaderView, null, false);

		View footerView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = footerView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgressBar = (ProgressBar) footerView
				.findViewById(R.id.xlistview_footer_progressbar);
		// A tap goes through the same guards as a drag, so tapping while loading is disabled or
		// busy does nothing.
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footerView, null, false);

		// A fling can carry the list to the end after release, so the end is checked again when
		// scrolling goes idle. This takes the list's one scroll-listener slot, and a listener set
		// by a caller replaces it.
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && mPulledUp && isAtEnd()) {
					startLoadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Shows the footer and lets it load more, or hides it.
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// GONE collapses only the footer's content; the footer row itself stays in the list.
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * True while a refresh or a load-more this list started is in progress, i.e. while the
	 * listener is called for a gesture that wants a request.
	 */
	public boolean getProgressState() {
		return mPullRefreshing || mPullLoading;
	}

	public void stopRefresh() {
		// The flag is cleared before the header collapses, so the next pull is accepted; calling
		// this when no refresh runs only resets the header.
		mPullRefreshing = false;
		mHeaderProgressBar.setVisibility(View.GONE);
		mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		setVisibleHeaderHeight(0);
	}

	public void stopLoadMore() {
		// The footer stays visible; whether more can be loaded is set separately through
		// setPullLoadEnable.
		mPullLoading = false;
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture clears mPulledUp, so a load-more is judged afresh for each touch.
			mLastY = ev.getRawY();
			mDownY = mLastY;
			mPulledUp = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
				mDownY = mLastY;
			}
			// Motion is damped: with the header at 0, a move of 90 px down adds 50 px (90 / 1.8),
			// so the header follows at about half the finger's speed.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			int height = getVisibleHeaderHeight();
			// Pulls only while idle and with the first row showing. height > 0 also lets an upward
			// move shrink a partly pulled header, and setVisibleHeaderHeight keeps it from going
			// below 0.
			if (!mPullRefreshing && !mPullLoading && getFirstVisiblePosition() == 0
					&& (height > 0 || deltaY > 0)) {
				setVisibleHeaderHeight(height + (int) (deltaY / 1.8f));
				mHeaderHint.setText(getVisibleHeaderHeight() > mHeaderHeight
						? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
				// Pins the list at its top so the drag stretches the header instead of scrolling
				// the rows.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Measured from the down point, not the last move: down at 800 and up at 760 with a
			// slop of 24 gives 40 > 24, an upward pull.
			mPulledUp = mDownY - ev.getRawY() > mTouchSlop;
			mLastY = -1;
			// While a refresh runs, the header stays at full height whatever the release does.
			if (!mPullRefreshing) {
				// Pulled past full height, say 130 px against a 100 px header, this starts a
				// refresh; a pull of 90 px would just collapse.
				if (getVisibleHeaderHeight() > mHeaderHeight && !mPullLoading) {
					startRefresh();
				} else {
					setVisibleHeaderHeight(0);
				}
			}
			// Checked after the header step, so if this release started a refresh, startLoadMore
			// refuses.
			if (mPulledUp && isAtEnd()) {
				startLoadMore();
			}
			break;
		}
		// The list still gets every event, so normal scrolling and clicks go on during a pull.
		return super.onTouchEvent(ev);
	}

	private boolean isAtEnd() {
		// Positions count the header and footer rows, so reaching the last position means the
		// footer is on screen.
		return getLastVisiblePosition() >= getCount() - 1;
	}

	private void startRefresh() {
		mPullRefreshing = true;
		// Holds the header at exactly its content height while the listener works.
		setVisibleHeaderHeight(mHeaderHeight);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Refuses while disabled or while either request is in progress, so the listener never
		// gets overlapping calls from this list.
		if (!mEnablePullLoad || mPullLoading || mPullRefreshing) {
			return;
		}
		mPullLoading = true;
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_header_hint_loading);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private int getVisibleHeaderHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setVisibleHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		// Clamped at 0, so an upward drag can close the header but never give it a negative
		// height.
		lp.height = Math.max(height, 0);
		mHeaderContainer.setLayoutParams(lp);
	}
}
