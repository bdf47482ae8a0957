// Replacement for a wrapping chip list: lays out every view of its adapter left to right in rows that wrap at the right edge.
package com.custom.vg.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public class CustomListView extends AdapterView<BaseAdapter> {
	private BaseAdapter adapter;
	private int dividerWidth;
	private int dividerHeight;
	// Named in full: AdapterView's own nested listener types would hide these.
	private com.custom.vg.list.OnItemClickListener itemClickListener;
	private com.custom.vg.list.OnItemLongClickListener itemLongClickListener;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public CustomListView(Context context) {
		super(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Horizontal gap between items, in pixels. */
	public void setDividerWidth(int width) {
		dividerWidth = width;
		requestLayout();
	}

	/** Vertical gap between rows, in pixels. */
	public void setDividerHeight(int height) {
		dividerHeight = height;
		requestLayout();
	}

	/**
	 * Item clicks reach only this listener; one set through AdapterView's own
	 * setOnItemClickListener is never called, because the children never call performItemClick.
	 */
	public void setOnItemClickListener(com.custom.vg.list.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnItemLongClickListener(
			com.custom.vg.list.OnItemLongClickListener listener) {
		itemLongClickListener = listener;
	}

	@Override
	public BaseAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		populate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** Rebuilds one child per adapter item, each clickable as that item. */
	private void populate() {
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			View child = adapter.getView(i, null, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = generateDefaultLayoutParams();
			}
			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(CustomListView.this, v,
								position, adapter.getItemId(position));
					}
				}
			});
			child.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return itemLongClickListener != null
							&& itemLongClickListener.onItemLongClick(CustomListView.this,
									v, position, adapter.getItemId(position));
				}
			});
			addViewInLayout(child, -1, lp, true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			measureChild(getChildAt(i), widthMeasureSpec, childHeightSpec);
		}
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
		int[] size = arrange(width, false);
		setMeasuredDimension(resolveSize(size[0], widthMeasureSpec),
				resolveSize(size[1], heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		arrange(r - l, true);
	}

	/**
	 * Places the measured children in wrapping rows within width; returns the width and height
	 * used, padding included. Children are positioned only when layout is true.
	 */
	private int[] arrange(int width, boolean layout) {
		int left = getPaddingLeft();
		int right = width == Integer.MAX_VALUE ? width : width - getPaddingRight();
		int x = left;
		int y = getPaddingTop();
		int rowHeight = 0;
		int used = left;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > left && x + w > right) {
				x = left;
				y += rowHeight + dividerHeight;
				rowHeight = 0;
			}
			if (layout) {
				child.layout(x, y, x + w, y + h);
			}
			used = Math.max(used, x + w);
			rowHeight = Math.max(rowHeight, h);
			x += w + dividerWidth;
		}
		return new int[] { used + getPaddingRight(), y + rowHeight + getPaddingBottom() };
	}
}
