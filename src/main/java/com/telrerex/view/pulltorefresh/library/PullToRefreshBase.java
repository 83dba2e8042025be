package com.telrerex.view.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrarex.its.R;

/**
 * 下拉刷新 / 上拉加载的容器：上方提示行、可刷新的控件、下方提示行。
 * 布局属性 ptrMode：disabled、pullFromStart(默认)、pullFromEnd、both。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	static final float FRICTION = 2.0f;

	public static enum Mode {
		/** 不能拉动刷新 */
		DISABLED(0x0),
		/** 下拉刷新 */
		PULL_FROM_START(0x1),
		/** 上拉刷新 */
		PULL_FROM_END(0x2),
		/** 两个方向都可以 */
		BOTH(0x3);

		private int mIntValue;

		Mode(int modeInt) {
			mIntValue = modeInt;
		}

		static Mode mapIntToValue(final int modeInt) {
			for (Mode value : Mode.values()) {
				if (modeInt == value.mIntValue) {
					return value;
				}
			}
			return PULL_FROM_START;
		}

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public static enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(final PullToRefreshBase<V> refreshView);
	}

	public static interface OnPullEventListener<V extends View> {
		public void onPullEvent(final PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	private int mTouchSlop;
	private float mInitialMotionY;
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean mIsBeingDragged = false;

	private State mState = State.RESET;
	private Mode mMode = Mode.PULL_FROM_START;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private int mRefreshDistance;

	T mRefreshableView;
	private View mHeaderLayout;
	private View mFooterLayout;

	private OnRefreshListener<T> mOnRefreshListener;
	private OnPullEventListener<T> mOnPullEventListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshDistance = (int) (60 * context.getResources().getDisplayMetrics().density);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
			mMode = Mode.mapIntToValue(a.getInteger(R.styleable.PullToRefresh_ptrMode, 0x1));
			a.recycle();
		}

		mRefreshableView = createRefreshableView(context, attrs);
		// 布局里的 visibility 只作用于外层
		mRefreshableView.setVisibility(View.VISIBLE);

		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderLayout = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		mFooterLayout = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderLayout.setVisibility(View.GONE);
		mFooterLayout.setVisibility(View.GONE);

		addView(mHeaderLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		addView(mFooterLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final boolean isRefreshing() {
		return mState == State.REFRESHING;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
		if (mMode == Mode.DISABLED && mState != State.RESET) {
			setState(State.RESET);
		}
	}

	/**
	 * 滚动越界时是否拉出刷新提示；这里只有手指拉动才刷新，不处理越界滚动
	 */
	public final void setPullToRefreshOverScrollEnabled(boolean enabled) {
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void setOnPullEventListener(OnPullEventListener<T> listener) {
		mOnPullEventListener = listener;
	}

	/**
	 * 刷新完成，收起提示行
	 */
	public final void onRefreshComplete() {
		if (mState != State.RESET) {
			setState(State.RESET);
		}
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		if (mMode == Mode.DISABLED || isRefreshing()) {
			return false;
		}
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}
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
		if (mMode == Mode.DISABLED || isRefreshing()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isReadyForPullStart() || isReadyForPullEnd()) {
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
				if (mState == State.RELEASE_TO_REFRESH && mOnRefreshListener != null) {
					setState(State.REFRESHING);
					mOnRefreshListener.onRefresh(this);
				} else {
					setState(State.RESET);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	private void checkStartDrag(MotionEvent event) {
		final float y = event.getY();
		final float dy = y - mLastMotionY;
		final float yDiff = Math.abs(dy);
		final float xDiff = Math.abs(event.getX() - mLastMotionX);
		if (yDiff > mTouchSlop && yDiff > xDiff) {
			if (mMode.permitsPullFromStart() && dy > 0 && isReadyForPullStart()) {
				mCurrentMode = Mode.PULL_FROM_START;
			} else if (mMode.permitsPullFromEnd() && dy < 0 && isReadyForPullEnd()) {
				mCurrentMode = Mode.PULL_FROM_END;
			} else {
				return;
			}
			mIsBeingDragged = true;
			mInitialMotionY = mLastMotionY;
			mLastMotionY = y;
			setState(State.PULL_TO_REFRESH);
		}
	}

	/**
	 * 拖动中：提示行随手指拉长，超过刷新距离后提示松开
	 */
	private void pullEvent() {
		float moved = mCurrentMode == Mode.PULL_FROM_END ? mInitialMotionY - mLastMotionY
				: mLastMotionY - mInitialMotionY;
		int distance = Math.round(Math.max(moved, 0) / FRICTION);
		View loading = currentLoadingLayout();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) loading.getLayoutParams();
		lp.height = distance;
		loading.setLayoutParams(lp);
		loading.setVisibility(distance > 0 ? View.VISIBLE : View.GONE);

		if (mState == State.PULL_TO_REFRESH && distance >= mRefreshDistance) {
			setState(State.RELEASE_TO_REFRESH);
		} else if (mState == State.RELEASE_TO_REFRESH && distance < mRefreshDistance) {
			setState(State.PULL_TO_REFRESH);
		}
	}

	private View currentLoadingLayout() {
		return mCurrentMode == Mode.PULL_FROM_END ? mFooterLayout : mHeaderLayout;
	}

	private void setState(State state) {
		mState = state;
		View loading = currentLoadingLayout();
		TextView text = (TextView) loading.findViewById(R.id.pull_to_refresh_text);
		boolean end = mCurrentMode == Mode.PULL_FROM_END;
		switch (state) {
		case RESET:
			mIsBeingDragged = false;
			resetLoadingLayout(mHeaderLayout);
			resetLoadingLayout(mFooterLayout);
			break;
		case PULL_TO_REFRESH:
			text.setText(end ? "上拉加载更多" : "下拉刷新");
			break;
		case RELEASE_TO_REFRESH:
			text.setText(end ? "松开加载更多" : "松开立即刷新");
			break;
		case REFRESHING:
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) loading.getLayoutParams();
			lp.height = LayoutParams.WRAP_CONTENT;
			loading.setLayoutParams(lp);
			loading.setVisibility(View.VISIBLE);
			loading.findViewById(R.id.pull_to_refresh_progress).setVisibility(View.VISIBLE);
			text.setText(end ? "正在加载..." : "正在刷新...");
			break;
		}
		if (mOnPullEventListener != null) {
			mOnPullEventListener.onPullEvent(this, mState, mCurrentMode);
		}
	}

	private void resetLoadingLayout(View loading) {
		loading.setVisibility(View.GONE);
		loading.findViewById(R.id.pull_to_refresh_progress).setVisibility(View.GONE);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) loading.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		loading.setLayoutParams(lp);
	}
}
