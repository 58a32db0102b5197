/*
 * Stand-in for the drag-sort-listview library's DragSortListView (served on Maven Central only as an
 * Android library package, not as a jar). A ListView whose rows are moved by a long press, a drag and
 * a release: the release reports drop(from, to) to the DropListener the app sets, and the app moves
 * the row itself. No floating row image is drawn: the held row is dimmed while it is dragged.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

    /** Told where a dragged row was let go. */
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private final GestureDetector detector;
    private View dragged;
    private int from = INVALID_POSITION;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                from = pointToPosition((int) e.getX(), (int) e.getY());
                if (from != INVALID_POSITION) {
                    dragged = getChildAt(from - getFirstVisiblePosition());
                    dragged.setAlpha(0.5f);
                    // The row's own views and the list stop handling this touch.
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    DragSortListView.super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
            }
        });
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (from == INVALID_POSITION) {
            detector.onTouchEvent(ev);
            return from != INVALID_POSITION || super.dispatchTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (to == INVALID_POSITION) {
                // Let go above the first or below the last row.
                to = ev.getY() < 0 ? 0 : getCount() - 1;
            }
            dragged.setAlpha(1f);
            int start = from;
            from = INVALID_POSITION;
            if (action == MotionEvent.ACTION_UP && to != start && dropListener != null) {
                dropListener.drop(start, to);
            }
        }
        return true;
    }
}
