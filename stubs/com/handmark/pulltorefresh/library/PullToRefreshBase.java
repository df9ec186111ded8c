package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the PullToRefresh library's PullToRefreshBase (com.handmark.pulltorefresh.library, not
 * served here): the members that ChatActivity and PlayListActivity call. It wraps a scrolling view; when
 * that view is at its top and is pulled down far enough and let go, the header shows the refreshing label
 * and the refresh listener is called, until onRefreshComplete(). setRefreshing() starts a refresh as a
 * pull does.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int STATE_RESET = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;
    private static final float PULL_DISTANCE_DP = 64;

    private final FrameLayout mHeaderFrame;
    private final TextView mHeaderLabel;
    private final T mRefreshableView;
    private final int mTouchSlop;
    private final float mPullDistance;
    private CharSequence mPullLabel = "Pull to refresh...";
    private CharSequence mReleaseLabel = "Release to refresh...";
    private CharSequence mRefreshingLabel = "Loading...";
    private int mState = STATE_RESET;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mBeingDragged;
    private float mInitialX;
    private float mInitialY;

    private final ILoadingLayout mHeaderProxy = new ILoadingLayout() {
        public void setPullLabel(CharSequence pullLabel) {
            mPullLabel = pullLabel;
            showState(mState);
        }

        public void setRefreshingLabel(CharSequence refreshingLabel) {
            mRefreshingLabel = refreshingLabel;
            showState(mState);
        }

        public void setReleaseLabel(CharSequence releaseLabel) {
            mReleaseLabel = releaseLabel;
            showState(mState);
        }
    };

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPullDistance = PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
        mHeaderFrame = new FrameLayout(context);
        mHeaderLabel = new TextView(context);
        mHeaderLabel.setGravity(Gravity.CENTER);
        int padding = (int) (mPullDistance / 4);
        mHeaderLabel.setPadding(0, padding, 0, padding);
        mHeaderLabel.setVisibility(View.GONE);
        mHeaderFrame.addView(mHeaderLabel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /** Makes the wrapped view; it may place getHeaderFrame() where its top is. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the wrapped view is scrolled to its very top, so that a pull down refreshes. */
    protected abstract boolean isReadyForPullStart();

    /** The header that shows the pull, release and refreshing labels (empty when idle). */
    final View getHeaderFrame() {
        return mHeaderFrame;
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return getLoadingLayoutProxy(true, false);
    }

    /** The labels of the pull header; the only header is the start (top) one, so the flags change nothing. */
    public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        return mHeaderProxy;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return mState == STATE_REFRESHING;
    }

    /** Starts a refresh as a pull does: the refreshing label shows and the listener is called. */
    public final void setRefreshing() {
        if (mState == STATE_REFRESHING) {
            return;
        }
        showState(STATE_REFRESHING);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    /** Ends the refresh: the header goes away and the list can be pulled again. */
    public final void onRefreshComplete() {
        if (mState == STATE_REFRESHING) {
            showState(STATE_RESET);
        }
    }

    private void showState(int state) {
        mState = state;
        switch (state) {
            case STATE_PULL:
                mHeaderLabel.setText(mPullLabel);
                break;
            case STATE_RELEASE:
                mHeaderLabel.setText(mReleaseLabel);
                break;
            case STATE_REFRESHING:
                mHeaderLabel.setText(mRefreshingLabel);
                break;
            default:
                break;
        }
        mHeaderLabel.setVisibility(state == STATE_RESET ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mState == STATE_REFRESHING) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mBeingDragged = false;
                mInitialX = ev.getX();
                mInitialY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mInitialY;
                if (!mBeingDragged && dy > mTouchSlop && dy > Math.abs(ev.getX() - mInitialX)
                        && isReadyForPullStart()) {
                    mBeingDragged = true;
                    showState(STATE_PULL);
                }
                break;
            default:
                mBeingDragged = false;
                break;
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mState == STATE_REFRESHING) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isReadyForPullStart()) {
                    return false;
                }
                mInitialX = ev.getX();
                mInitialY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mInitialY;
                if (!mBeingDragged && dy > mTouchSlop) {
                    mBeingDragged = true;
                }
                if (mBeingDragged) {
                    showState(dy >= mPullDistance ? STATE_RELEASE : STATE_PULL);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    if (mState == STATE_RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        setRefreshing();
                    } else {
                        showState(STATE_RESET);
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
