package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stand-in for the support library's ViewPager (android.support.v4.view, not served here): the members
 * that ZoomActivity, SchoolBusActivity and EmojiFragment call. A ViewGroup that shows its PagerAdapter's
 * pages side by side, one page wide, keeping the current page and its neighbours made. A horizontal drag
 * moves the pages; released past a third of the width it goes to the next or previous page.
 */
public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;

    private static class ItemInfo {
        Object object;
        int position;
    }

    private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
    private PagerAdapter mAdapter;
    private int mCurItem;
    private OnPageChangeListener mOnPageChangeListener;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };
    private final int mTouchSlop;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;

    /**
     * Only this two-argument constructor exists, while the support ViewPager can also be made from
     * a Context alone.
     */
    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mItems.clear();
        }
        mAdapter = adapter;
        mCurItem = 0;
        scrollTo(0, 0);
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
            populate();
        }
        requestLayout();
    }

    public void setCurrentItem(int item) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        mCurItem = item;
        populate();
        // The page changes at once through scrollTo; the support ViewPager scrolls there smoothly
        // once it has been laid out.
        scrollToCurrent();
        if (changed && mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(item);
        }
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /** Makes the pages from one before the current to one after it, and drops the others. */
    private void populate() {
        // Unlike the support ViewPager, no startUpdate, setPrimaryItem or finishUpdate calls go to
        // the adapter around the pages made and destroyed here.
        int count = mAdapter.getCount();
        int start = Math.max(0, mCurItem - 1);
        int end = Math.min(count - 1, mCurItem + 1);
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            if (ii.position < start || ii.position > end) {
                it.remove();
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int position = start; position <= end; position++) {
            if (infoForPosition(position) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = position;
                ii.object = mAdapter.instantiateItem(this, position);
                mItems.add(ii);
            }
        }
        requestLayout();
    }

    /** After notifyDataSetChanged: each page moves, stays, or (POSITION_NONE) is destroyed and made again. */
    private void dataSetChanged() {
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            int newPosition = mAdapter.getItemPosition(ii.object);
            if (newPosition == PagerAdapter.POSITION_UNCHANGED) {
                continue;
            }
            if (newPosition == PagerAdapter.POSITION_NONE) {
                it.remove();
                mAdapter.destroyItem(this, ii.position, ii.object);
                continue;
            }
            if (ii.position == mCurItem) {
                mCurItem = newPosition;
            }
            ii.position = newPosition;
        }
        mCurItem = Math.max(0, Math.min(mCurItem, mAdapter.getCount() - 1));
        populate();
        scrollToCurrent();
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private void scrollToCurrent() {
        scrollTo(mCurItem * pageWidth(), 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = pageWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            int left = getPaddingLeft() + (ii == null ? 0 : ii.position) * width;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
        if (!mDragging) {
            scrollToCurrent();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag(ev.getX());
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
                    startDrag(x);
                }
                if (mDragging) {
                    int width = pageWidth();
                    int scrollX = (int) Math.max(0, Math.min(getScrollX() + mLastX - x,
                            (mAdapter.getCount() - 1) * width));
                    scrollTo(scrollX, 0);
                    mLastX = x;
                    if (mOnPageChangeListener != null && width > 0) {
                        mOnPageChangeListener.onPageScrolled(scrollX / width,
                                (scrollX % width) / (float) width, scrollX % width);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    int target = mCurItem;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        // Only the drag distance picks the page here, a third of the width either
                        // way; the support ViewPager also weighs the fling speed.
                        if (x - mDownX < -pageWidth() / 3f) {
                            target++;
                        } else if (x - mDownX > pageWidth() / 3f) {
                            target--;
                        }
                    }
                    setCurrentItem(target);
                    scrollToCurrent();
                    if (mOnPageChangeListener != null) {
                        mOnPageChangeListener.onPageScrolled(mCurItem, 0, 0);
                        // The state goes from dragging straight to idle; the support ViewPager
                        // passes through its settling state while it animates to the page.
                        mOnPageChangeListener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void startDrag(float x) {
        mDragging = true;
        mLastX = x;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
        }
    }
}
