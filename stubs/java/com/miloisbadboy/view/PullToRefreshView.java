// Replacement for a pull-to-refresh container: a vertical LinearLayout that calls its listeners when the user drags down at the top or up at the bottom of its content.
package com.miloisbadboy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	private static final int IDLE = 0;
	private static final int HEADER = 1;
	private static final int FOOTER = 2;

	private final TextView header;
	private final TextView footer;
	private final int touchSlop;
	/** Distance in pixels that a pull must reach to start a refresh. */
	private final int threshold;
	private float downY;
	private int pulling = IDLE;
	private boolean refreshing;
	private boolean loadMoreEnabled = true;
	private String lastUpdated;
	private OnHeaderRefreshListener headerListener;
	private OnFooterRefreshListener footerListener;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		header = label(context);
		footer = label(context);
		addView(header, 0);
	}

	private static TextView label(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(0xFF555555);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		tv.setVisibility(GONE);
		return tv;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Content that fills the height shares it with the labels instead, so the footer shows.
		View content = content();
		if (content != null && content.getLayoutParams().height == LayoutParams.MATCH_PARENT) {
			LayoutParams lp = (LayoutParams) content.getLayoutParams();
			lp.height = 0;
			lp.weight = 1;
		}
		addView(footer);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		footerListener = listener;
	}

	/** Whether an upward pull at the bottom may ask for more data. */
	public void setEnablePullLoadMoreDataStatus(boolean enable) {
		loadMoreEnabled = enable;
	}

	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void onHeaderRefreshComplete(String lastUpdated) {
		setLastUpdated(lastUpdated);
		refreshing = false;
		header.setVisibility(GONE);
	}

	public void onFooterRefreshComplete() {
		refreshing = false;
		footer.setVisibility(GONE);
	}

	/** The first child that is not the header or footer. */
	private View content() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != header && child != footer) {
				return child;
			}
		}
		return null;
	}

	/** Starts a header or footer pull if dy points away from an edge the content already shows. */
	private void startPull(float dy) {
		View content = content();
		if (dy > touchSlop && headerListener != null
				&& (content == null || !content.canScrollVertically(-1))) {
			pulling = HEADER;
		} else if (dy < -touchSlop && loadMoreEnabled && footerListener != null
				&& (content == null || !content.canScrollVertically(1))) {
			pulling = FOOTER;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = IDLE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (pulling == IDLE) {
				startPull(ev.getY() - downY);
			}
			break;
		}
		return pulling != IDLE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		float dy = ev.getY() - downY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = IDLE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (pulling == IDLE) {
				startPull(dy);
			}
			if (pulling == HEADER) {
				show(header, dy >= threshold ? "松开刷新" : "下拉刷新");
			} else if (pulling == FOOTER) {
				show(footer, -dy >= threshold ? "松开加载更多" : "上拉加载更多");
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pulling == HEADER && dy >= threshold) {
				refreshing = true;
				show(header, "正在刷新...");
				headerListener.onHeaderRefresh(this);
			} else if (pulling == FOOTER && -dy >= threshold) {
				refreshing = true;
				show(footer, "正在加载...");
				footerListener.onFooterRefresh(this);
			} else {
				hideLabels();
			}
			pulling = IDLE;
			break;
		case MotionEvent.ACTION_CANCEL:
			hideLabels();
			pulling = IDLE;
			break;
		}
		return true;
	}

	private void show(TextView label, String state) {
		if (label == header && lastUpdated != null) {
			state += "\n最近更新: " + lastUpdated;
		}
		label.setText(state);
		label.setVisibility(VISIBLE);
	}

	private void hideLabels() {
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
	}
}
