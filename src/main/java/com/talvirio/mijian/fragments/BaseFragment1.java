/*
 * Tracks the ViewPager's visibility hint in isVisible and calls lazyLoad on every change to
 * visible, which can happen before the view exists.
 */
package com.talvirio.mijian.fragments;

/**
 * A BaseFragment for ViewPager pages that load lazily: isVisible follows setUserVisibleHint,
 * and lazyLoad runs each time the page turns visible. Subclasses decide in lazyLoad whether
 * their views are ready and whether to load.
 */
public abstract class BaseFragment1 extends BaseFragment {
	protected boolean isVisible;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isVisible = isVisibleToUser;
		if (isVisibleToUser) {
			lazyLoad();
		}
	}

	protected abstract void lazyLoad();
}
