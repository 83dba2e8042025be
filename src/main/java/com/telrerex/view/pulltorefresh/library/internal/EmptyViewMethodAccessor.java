package com.telrerex.view.pulltorefresh.library.internal;

import android.view.View;

/**
 * Allows access to method from PullToRefreshBase that should not normally be
 * exposed. Used internally.
 * 
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls PullToRefreshBase's setEmptyViewInternal method.
	 * 
	 * @param emptyView
	 *            - View to set as Empty View
	 */
	public void setEmptyViewInternal(View emptyView);

	/**
	 * Calls PullToRefreshBase's setEmptyView method.
	 * 
	 * @param emptyView
	 *            - View to set as Empty View
	 */
	public void setEmptyView(View emptyView);

}
