// Stand-in for the Android support library's ViewPager: shows one adapter page at a time with its neighbours laid
// out beside it; setCurrentItem or a horizontal swipe turns the page.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    private static class ItemInfo {
        final Object object;
        final int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final List<ItemInfo> mItems = new ArrayList<>();
    private final List<OnPageChangeListener> mListeners = new ArrayList<>();
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private PagerAdapter mAdapter;
    private PageTransformer mTransformer;
    private int mCurItem;
    private int mOffscreenLimit = 1;
    private int mScrollState = SCROLL_STATE_IDLE;
    // Pages are made on the first measure, once the caller has chosen the current item.
    private boolean mFirstLayout = true;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private long mDownTime;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mItems.clear();
        }
        mAdapter = adapter;
        mCurItem = 0;
        scrollTo(0, 0);
        if (!mFirstLayout) {
            populate();
        }
        requestLayout();
    }

    public void setOffscreenPageLimit(int limit) {
        mOffscreenLimit = Math.max(1, limit);
        if (!mFirstLayout) {
            populate();
        }
    }

    /**
     * The page changes at once here, whereas the support library's ViewPager smooth-scrolls to it
     * once the first layout is done.
     */
    public void setCurrentItem(int item) {
        turnTo(item);
    }

    /**
     * smoothScroll is ignored and the page always jumps, unlike the support library, which
     * animates when it is true.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        turnTo(item);
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    /**
     * reverseDrawingOrder is ignored, whereas the support library then draws the children from
     * last to first.
     */
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        mTransformer = transformer;
        transformPages();
    }

    private void turnTo(int item) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        mCurItem = item;
        if (!mFirstLayout) {
            populate();
        }
        scrollTo(item * getWidth(), 0);
        for (OnPageChangeListener l : mListeners) {
            if (changed) {
                l.onPageSelected(item);
            }
            l.onPageScrolled(item, 0, 0);
        }
        transformPages();
    }

    // Keeps the current page and mOffscreenLimit pages on each side; lets the others go.
    private void populate() {
        if (mAdapter == null) {
            return;
        }
        int first = Math.max(0, mCurItem - mOffscreenLimit);
        int last = Math.min(mAdapter.getCount() - 1, mCurItem + mOffscreenLimit);
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            if (ii.position < first || ii.position > last) {
                it.remove();
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int p = first; p <= last; p++) {
            boolean present = false;
            for (ItemInfo ii : mItems) {
                present |= ii.position == p;
            }
            if (!present) {
                mItems.add(new ItemInfo(mAdapter.instantiateItem(this, p), p));
            }
        }
        requestLayout();
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    private void transformPages() {
        int width = getWidth();
        if (mTransformer == null || width == 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (ii != null) {
                mTransformer.transformPage(child, (ii.position * width - getScrollX()) / (float) width);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        if (mFirstLayout) {
            mFirstLayout = false;
            populate();
        }
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (ii != null) {
                child.layout(ii.position * width, 0, (ii.position + 1) * width, b - t);
            }
        }
        if (!mDragging) {
            scrollTo(mCurItem * width, 0);
        }
        transformPages();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return mAdapter != null;
    }

    // Both touch paths come here; returns true while the pager owns the gesture.
    private boolean track(MotionEvent ev) {
        if (mAdapter == null) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownTime = ev.getEventTime();
                mDragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && isHorizontalSwipe(ev, dx)) {
                    mDragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                if (mDragging) {
                    dragBy(dx);
                }
                return mDragging;
            case MotionEvent.ACTION_UP:
                if (!mDragging && !isHorizontalSwipe(ev, dx)) {
                    return false;
                }
                mDragging = false;
                long millis = Math.max(1, ev.getEventTime() - mDownTime);
                // The pager goes straight from dragging to idle, whereas the support library's
                // ViewPager passes through a settling state while the page animates into place.
                boolean turn = Math.abs(dx) > getWidth() / 4f || Math.abs(dx) * 1000 / millis > mMinFlingVelocity;
                turnTo(turn ? mCurItem + (dx < 0 ? 1 : -1) : mCurItem);
                setScrollState(SCROLL_STATE_IDLE);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    turnTo(mCurItem);
                    setScrollState(SCROLL_STATE_IDLE);
                }
                return false;
            default:
                return mDragging;
        }
    }

    private boolean isHorizontalSwipe(MotionEvent ev, float dx) {
        return Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY);
    }

    private void dragBy(float dx) {
        int width = getWidth();
        int max = Math.max(0, mAdapter.getCount() - 1) * width;
        int x = Math.max(0, Math.min(max, Math.round(mCurItem * width - dx)));
        scrollTo(x, 0);
        if (width > 0) {
            int position = x / width;
            int offset = x - position * width;
            for (OnPageChangeListener l : mListeners) {
                l.onPageScrolled(position, offset / (float) width, offset);
            }
        }
        transformPages();
    }

    private void setScrollState(int state) {
        if (mScrollState != state) {
            mScrollState = state;
            for (OnPageChangeListener l : mListeners) {
                l.onPageScrollStateChanged(state);
            }
        }
    }
}
