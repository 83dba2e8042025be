package com.telrerex.pulltorefresh.library.internal;

import android.view.View;

/**
 * Interface that allows PullToRefresh to abstract the default Empty View
 * functionality of ListView and GridView. 
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls the <code>AdapterView</code>'s internal <code>setEmptyView()</code> method.
	 * You should only really be calling this internally.
	 * 
	 * @param emptyView - Empty View to be shown
	 */
	public void setEmptyViewInternal(View emptyView);
	
	/**
	 * This is where you should setup your Empty View for PullToRefresh. This is normally done
	 * by calling <code>PullToRefreshAdapterViewBase.setEmptyView(emptyView)</code>.
	 * 
	 * @param emptyView - Empty View to be setup and then shown when needed.
	 */
	public void setEmptyView(View emptyView);
}
