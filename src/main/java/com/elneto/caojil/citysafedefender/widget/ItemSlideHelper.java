/*
 * Works as a RecyclerView item touch listener: onInterceptTouchEvent picks the touched row on down
 * and claims the gesture once it turns clearly horizontal, then onTouchEvent scrolls that row's
 * content with scrollTo and snaps it on release. The row under the last down, whether it is
 * sliding and the last x are kept between events, and the Callback supplies the row lookup and
 * each row's slide range.
 */
package com.elneto.caojil.citysafedefender.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a RecyclerView row slide left by its Callback's horizontal range to show what lies past
 * its right edge, such as a delete view. On release the row snaps open past half the range and
 * closed otherwise. A touch on another row closes the open one and is consumed.
 */
public class ItemSlideHelper implements RecyclerView.OnItemTouchListener {

    private final Callback callback;
    private final int touchSlop;
    private boolean scrollEnabled = true;
    /**
     * Set once a move passes touch slop horizontally; from then on RecyclerView sends the gesture
     * to onTouchEvent.
     */
    private boolean sliding = false;
    private View targetView;
    private float downX, downY, lastX;

    public ItemSlideHelper(Context context, Callback callback) {
        this.callback = callback;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Turning sliding off also closes an open row.
     */
    public void enableScroll(boolean enable) {
        scrollEnabled = enable;
        if (!enable && targetView != null) {
            targetView.scrollTo(0, 0);
        }
    }

    private int getRange() {
        return callback.getHorizontalRange(callback.getChildViewHolder(targetView));
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        if (!scrollEnabled) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = e.getY();
                sliding = false;
                View row = callback.findTargetView(e.getX(), e.getY());
                // Closing an open row swallows the down; targetView is then null, so onTouchEvent
                // returns early for the rest of that gesture.
                if (targetView != null && row != targetView && targetView.getScrollX() != 0) {
                    targetView.scrollTo(0, 0);
                    targetView = null;
                    return true;
                }
                targetView = row;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - downX;
                // Horizontal travel must pass touch slop and exceed vertical travel, otherwise the
                // gesture is left to the list.
                if (!sliding && targetView != null && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(e.getY() - downY)) {
                    sliding = true;
                    // lastX restarts here, so the slop distance itself is not applied to the row.
                    lastX = e.getX();
                }
                return sliding;
            default:
                return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        if (targetView == null) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int scrollX = targetView.getScrollX() + (int) (lastX - e.getX());
                // Clamped to 0..range: with lastX 250, x 200 and scrollX 0 the row moves to 50,
                // but never left of 0 or past the range.
                targetView.scrollTo(Math.max(0, Math.min(getRange(), scrollX)), 0);
                lastX = e.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int range = getRange();
                // Snaps at the halfway mark: with range 200, scrollX 120 opens fully to 200 while
                // 100 or less closes to 0.
                targetView.scrollTo(targetView.getScrollX() > range / 2 ? range : 0, 0);
                sliding = false;
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface Callback {
        int getHorizontalRange(RecyclerView.ViewHolder holder);

        RecyclerView.ViewHolder getChildViewHolder(View childView);

        View findTargetView(float x, float y);
    }
}
