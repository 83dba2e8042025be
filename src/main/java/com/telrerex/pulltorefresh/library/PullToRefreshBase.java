package com.telrerex.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrarex.its.R;

/**
 * 下拉刷新 / 上拉加载的容器：上方提示行、可刷新的控件、下方提示行。
 * 布局属性 mode：pullDownFromTop(默认)、pullUpFromBottom、both。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Bit flags: MODE_BOTH is the OR of the other two, and checks test them with &.
	 */
	public static final int MODE_PULL_DOWN_TO_REFRESH = 0x1;
	public static final int MODE_PULL_UP_TO_REFRESH = 0x2;
	public static final int MODE_BOTH = 0x3;

	/**
	 * Finger travel is halved: a 120 px pull stretches the row by 60 px.
	 */
	static final float FRICTION = 2.0f;

	/**
	 * Touch cycle states: pulling, past the threshold, then refreshing until onRefreshComplete.
	 */
	static final int PULL_TO_REFRESH = 0x0;
	static final int RELEASE_TO_REFRESH = 0x1;
	static final int REFRESHING = 0x2;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private int mTouchSlop;
	private float mInitialMotionY;
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean mIsBeingDragged = false;

	private int mState = PULL_TO_REFRESH;
	private int mMode = MODE_PULL_DOWN_TO_REFRESH;
	/**
	 * Direction of the current or latest drag; only ever set to one of the single-direction modes.
	 */
	private int mCurrentMode = MODE_PULL_DOWN_TO_REFRESH;
	/**
	 * Row height needed to trigger; with FRICTION 2 the finger must move twice this.
	 */
	private int mRefreshDistance;

	T mRefreshableView;
	private View mHeaderLayout;
	private View mFooterLayout;

	private OnRefreshListener mOnRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * 被包装的控件（ListView等）
	 */
	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final boolean isRefreshing() {
		return mState == REFRESHING;
	}

	/**
	 * 刷新完成，收起提示行
	 */
	public final void onRefreshComplete() {
		// Nothing to collapse while idle; a refresh or a row past the threshold is reset.
		if (mState != PULL_TO_REFRESH) {
			resetHeader();
		}
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * 当前（最近一次）刷新的方向：1 下拉，2 上拉
	 */
	public int getCurrentMode() {
		return mCurrentMode;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Truncated to whole pixels: density 1.5 gives 90, density 2 gives 120.
		mRefreshDistance = (int) (60 * context.getResources().getDisplayMetrics().density);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
			// Pull-down only when the attribute is absent.
			mMode = a.getInteger(R.styleable.PullToRefresh_mode, MODE_PULL_DOWN_TO_REFRESH);
			a.recycle();
		}

		// Built from the same attrs, so the child also gets this view's XML attributes.
		mRefreshableView = createRefreshableView(context, attrs);
		// 布局里的 visibility 只作用于外层
		mRefreshableView.setVisibility(View.VISIBLE);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Header and footer inflate the same layout; each needs its own copy, as a view can have
		// only one parent.
		mHeaderLayout = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		mFooterLayout = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderLayout.setVisibility(View.GONE);
		mFooterLayout.setVisibility(View.GONE);

		addView(mHeaderLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 gives the list all the space the two rows leave.
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		addView(mFooterLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing, all touches go to the child, so it can scroll but no new pull starts.
		if (isRefreshing()) {
			return false;
		}
		final int action = event.getAction();
		// A finished gesture always clears the drag, so the next one starts fresh.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}
		// Once dragging, keep taking the gesture without checking again.
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = mInitialMotionY = event.getY();
			mLastMotionX = event.getX();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			checkStartDrag(event);
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (isRefreshing()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Claim the gesture only when the child is at an edge; otherwise it stays with the
			// child.
			if (isReadyForPullDown() || isReadyForPullUp()) {
				mLastMotionY = mInitialMotionY = event.getY();
				mLastMotionX = event.getX();
				return true;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				checkStartDrag(event);
			}
			if (mIsBeingDragged) {
				mLastMotionY = event.getY();
				pullEvent();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				// Refresh only when released past the threshold with a listener set; otherwise
				// collapse.
				if (mState == RELEASE_TO_REFRESH && mOnRefreshListener != null) {
					setRefreshingInternal();
					mOnRefreshListener.onRefresh();
				} else {
					resetHeader();
				}
				return true;
			}
			return false;
		}
		return false;
	}

	private void checkStartDrag(MotionEvent event) {
		final float y = event.getY();
		// Measured from the last recorded point, which is the down position until a drag starts.
		final float dy = y - mLastMotionY;
		final float yDiff = Math.abs(dy);
		final float xDiff = Math.abs(event.getX() - mLastMotionX);
		// Must exceed the touch slop and be more vertical than horizontal, so sideways swipes stay
		// with the child.
		if (yDiff > mTouchSlop && yDiff > xDiff) {
			// The direction must be allowed by mMode, match the sign of the motion and have the
			// child at that edge.
			if ((mMode & MODE_PULL_DOWN_TO_REFRESH) != 0 && dy > 0 && isReadyForPullDown()) {
				mCurrentMode = MODE_PULL_DOWN_TO_REFRESH;
			} else if ((mMode & MODE_PULL_UP_TO_REFRESH) != 0 && dy < 0 && isReadyForPullUp()) {
				mCurrentMode = MODE_PULL_UP_TO_REFRESH;
			} else {
				return;
			}
			mIsBeingDragged = true;
			// Pull length counts from the last recorded point, the down position, so the slop
			// distance is included.
			mInitialMotionY = mLastMotionY;
			mLastMotionY = y;
			// Start with the pull prompt for the chosen direction.
			setLabel(currentLoadingLayout(), false);
		}
	}

	/**
	 * 拖动中：提示行随手指拉长，超过刷新距离后提示松开
	 */
	private void pullEvent() {
		// Positive when moving away from the edge: downward for the header, upward for the footer.
		float moved = mCurrentMode == MODE_PULL_UP_TO_REFRESH ? mInitialMotionY - mLastMotionY
				: mLastMotionY - mInitialMotionY;
		// Moving back past the start clamps to 0 and hides the row; 150 px moved gives 75.
		int distance = Math.round(Math.max(moved, 0) / FRICTION);
		View loading = currentLoadingLayout();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) loading.getLayoutParams();
		lp.height = distance;
		loading.setLayoutParams(lp);
		loading.setVisibility(distance > 0 ? View.VISIBLE : View.GONE);

		// The label changes only when the threshold is crossed, not on every move.
		if (mState == PULL_TO_REFRESH && distance >= mRefreshDistance) {
			mState = RELEASE_TO_REFRESH;
			setLabel(loading, true);
		} else if (mState == RELEASE_TO_REFRESH && distance < mRefreshDistance) {
			mState = PULL_TO_REFRESH;
			setLabel(loading, false);
		}
	}

	private View currentLoadingLayout() {
		return mCurrentMode == MODE_PULL_UP_TO_REFRESH ? mFooterLayout : mHeaderLayout;
	}

	private void setLabel(View loading, boolean release) {
		TextView text = (TextView) loading.findViewById(R.id.pull_to_refresh_text);
		if (mCurrentMode == MODE_PULL_UP_TO_REFRESH) {
			text.setText(release ? "松开加载更多" : "上拉加载更多");
		} else {
			text.setText(release ? "松开立即刷新" : "下拉刷新");
		}
	}

	private void setRefreshingInternal() {
		mState = REFRESHING;
		View loading = currentLoadingLayout();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) loading.getLayoutParams();
		// Back to natural height so the progress row shows fully, whatever the pull length was.
		lp.height = LayoutParams.WRAP_CONTENT;
		loading.setLayoutParams(lp);
		loading.setVisibility(View.VISIBLE);
		loading.findViewById(R.id.pull_to_refresh_progress).setVisibility(View.VISIBLE);
		((TextView) loading.findViewById(R.id.pull_to_refresh_text))
				.setText(mCurrentMode == MODE_PULL_UP_TO_REFRESH ? "正在加载..." : "正在刷新...");
	}

	/**
	 * Resets both rows so neither stays open, whichever direction was used.
	 */
	private void resetHeader() {
		mState = PULL_TO_REFRESH;
		mIsBeingDragged = false;
		resetLoadingLayout(mHeaderLayout);
		resetLoadingLayout(mFooterLayout);
	}

	private void resetLoadingLayout(View loading) {
		loading.setVisibility(View.GONE);
		loading.findViewById(R.id.pull_to_refresh_progress).setVisibility(View.GONE);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) loading.getLayoutParams();
		// The row is hidden at natural height until the next drag sets its height again.
		lp.height = LayoutParams.WRAP_CONTENT;
		loading.setLayoutParams(lp);
	}

	/**
	 * 列表是否已滚到顶部
	 */
	static boolean isFirstItemVisible(AbsListView listView) {
		Adapter adapter = listView.getAdapter();
		// No adapter or an empty one counts as at the top, so a pull is always possible.
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		// Position 1 is accepted too, since the subclasses put a blank header at position 0.
		if (listView.getFirstVisiblePosition() <= 1) {
			View first = listView.getChildAt(0);
			if (first != null) {
				// The first child's top must not be cut by the padding.
				return first.getTop() >= listView.getPaddingTop();
			}
		}
		return false;
	}

	/**
	 * 列表是否已滚到底部
	 */
	static boolean isLastItemVisible(AbsListView listView) {
		Adapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		// getCount includes header and footer views.
		int lastItemPosition = listView.getCount() - 1;
		int lastVisiblePosition = listView.getLastVisiblePosition();
		// Also accepts the second-to-last position as the last one visible.
		if (lastVisiblePosition >= lastItemPosition - 1) {
			// The child index is relative to the first visible position.
			View last = listView.getChildAt(lastVisiblePosition - listView.getFirstVisiblePosition());
			if (last != null) {
				// The bottom must lie inside the padded area, not be cut off.
				return last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
			}
		}
		return false;
	}
}
