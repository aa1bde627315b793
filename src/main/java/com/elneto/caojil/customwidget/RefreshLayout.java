/*
 * Extends the platform's pull-down refresh layout so that a pull-up at the bottom of its first
 * child triggers a load-more callback. dispatchTouchEvent records where the finger goes down and
 * where it last moved, and on release shouldLoadMore checks three things: the child cannot scroll
 * further down, no load is running, and the finger travelled upward by at least the touch slop. If
 * the first child is a ListView, onScroll runs the same check. triggerLoad raises the loading flag
 * before calling the listener, and the caller must clear it with setLoading(false) before another
 * load can fire.
 */
package com.elneto.caojil.customwidget;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

public class RefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    private View footerView;
    private View scrollTarget;
    private int touchSlop;
    /**
     * Raw screen Y of the last ACTION_DOWN and ACTION_MOVE. downY minus moveY is positive when the
     * finger moved up.
     */
    private int downY, moveY;
    private OnLoadListener loadListener;
    /**
     * Blocks repeat loads. triggerLoad sets it, and only setLoading(false) clears it.
     */
    private boolean loading = false;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The device's minimum movement, in pixels, that counts as a drag. isPullDistanceEnough
        // uses it as its threshold.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Inflated with a null root, so the layout params from the layout's root tag are not
        // applied.
        footerView = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.listview_footer, null, false);
    }

    public interface OnLoadListener {
        void onLoad();
    }

    /**
     * 该方法判断是否应该进行上拉加载事件
     *
     * 判断一：是不是开始加载数据了，如果不是正在加载数据，才需要去执行加载事件
     * 判断二：是不是满足加载的条件，需要依次判断：
     *      1. 手指离开屏幕后，以最终的滑动距离是否超过了 touchSlop 的值
     *      2. 以最终的滑动距离是否已经不可下拉
     */
    private boolean shouldLoadMore() {
        // The && operators short-circuit, so the scroll check runs first and the distance check
        // runs last.
        return !isScrollable() && !loading && isPullDistanceEnough();
    }

    /**
     * 再次检测时以视图是否可以再继续向上滚动。如果没有滚动条，或者滚到最底部了 isScrollable() 方法返回 false
     * <p>
     * 该方法中可能需要考虑滚动视图的版本问题。14 版本以下使用 getScrollY() 方法，14 及以上使用 canScrollVertically() 方法。
     * <p>
     * 以及需要考虑其中的滚动目标是不是 listview 的情况
     *
     * @return boolean
     */
    private boolean isScrollable() {
        return canScrollDown();
    }

    /**
     * 目前是两个版本不同的处理，可以再仔细考虑下
     * <p>
     * return 字视图的高度是不是大于了自己的High 或者字视图滚动到底部了
     */
    private boolean canScrollDown() {
        boolean canScroll = false;
        // Below API 14, a list counts as scrollable down if an item after the last visible one
        // exists, or if the last child sticks out past the bottom padding. Example: count 20, last
        // visible 19, last child bottom 1010, height 1000, padding 0 gives 1010 > 1000, so it is
        // still scrollable.
        if (Build.VERSION.SDK_INT < 14) {
            if (scrollTarget instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) scrollTarget;
                canScroll = absListView.getChildCount() > 0
                        && (absListView.getLastVisiblePosition() < absListView.getCount() - 1
                        || absListView.getChildAt(absListView.getChildCount() - 1)
                        .getBottom() > absListView.getHeight() - absListView.getPaddingBottom());

            } else {
                canScroll = ViewCompat.canScrollVertically(scrollTarget, 1) || scrollTarget.getScrollY() < scrollTarget.getHeight();
            }
        } else {
            // Direction 1 asks whether the content can move to show more below.
            canScroll = ViewCompat.canScrollVertically(scrollTarget, 1);
        }

        return canScroll;
    }

    private boolean isPullDistanceEnough() {
        // Example: down at 800, last move at 760, slop 24. Then 800 - 760 = 40, and 40 >= 24, so
        // the pull is long enough.
        return (downY - moveY) >= touchSlop;
    }

    private void triggerLoad() {
        if (loadListener != null) {
            // The flag is set before onLoad, so any check that runs during or after the callback
            // sees a load in progress.
            setLoading(true);
            loadListener.onLoad();
        }
    }

    /**
     * 获取其中的字视图
     */
    private void getListView() {
        if (getChildCount() > 0) {
            // 第一个字视图
            scrollTarget = getChildAt(0);
            // Only a ListView gets this layout as its scroll listener. Any other child is checked
            // only when the finger lifts.
            if (scrollTarget instanceof ListView) {
                scrollTarget = (ListView) scrollTarget;
                ((ListView) scrollTarget).setOnScrollListener(this);
                Log.d("View", "### 找到listview");
            }
        }
    }

    /**
     * 拦截触屏事件，检测手指按下，手指移动和手指手指放开操作。
     * <p>
     * 这样可以在手指放开的时候做相应的处理
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any other action, such as cancel, falls to default and changes no state.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates are used so the distance does not depend on this view's own
                // position on screen.
                moveY = (int) ev.getRawY();
                break;

            case MotionEvent.ACTION_DOWN:
                downY = (int) ev.getRawY();
                // A tap that never moves has no pull distance.
                moveY = downY;
                break;

            case MotionEvent.ACTION_UP:
                // 检测是不是满足加载事件
                if (shouldLoadMore()) {
                    triggerLoad();
                }
                break;

            default:
                break;
        }

        // Every event is still passed on, so the built-in pull-down refresh keeps working.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 布局时还没有找到子视图的话，在此查找，看看里面有没有 listview
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The target is looked up only once, at the first layout that has a child. A child swapped
        // in later is not picked up.
        if (scrollTarget == null) {
            getListView();
        }
    }

    /**
     * 滑动监听
     *
     * @param view
     * @param firstVisibleItem
     * @param visibleItemCount
     * @param totalItemCount
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Reuses the downY/moveY of the most recent gesture, so a scroll that settles at the
        // bottom after a long enough upward drag can also trigger the load.
        if (shouldLoadMore()) {
            triggerLoad();
        }
    }

    /**
     * 滑动状态改变监听
     *
     * @param view
     * @param scrollState
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Call this with false when a load completes, or shouldLoadMore stays false from then on.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setOnLoadListener(OnLoadListener loadListener) {
        this.loadListener = loadListener;
    }
}
