/*
 * Callbacks for moving a list item between positions and for dismissing one by position.
 */
package com.elneto.caojil.citysafedefender.adapter;

public interface OnDragAndSwipeListener {
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
}
