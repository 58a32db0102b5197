/*
 * Stand-in for the DynamicGrid library's DynamicGridView (not served as a jar on Maven Central). A
 * GridView with an edit mode: once the app starts it (on a long press), dragging the held cell over
 * another moves it there in the BaseDynamicGridAdapter, and letting go tells the OnDropListener the
 * app sets. No wobble animation is drawn.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class DynamicGridView extends GridView {

    /** Told when the dragged cell is let go. */
    public interface OnDropListener {
        void onActionDrop();
    }

    private OnDropListener dropListener;
    private boolean editMode;
    private boolean dragging;
    private int dragPosition = INVALID_POSITION;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDropListener(OnDropListener listener) {
        dropListener = listener;
    }

    /** Kept for the app's call: this stand-in draws no wobble either way. */
    public void setWobbleInEditMode(boolean wobble) {
    }

    public void startEditMode() {
        editMode = true;
    }

    public void stopEditMode() {
        editMode = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        if (!editMode) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                dragPosition = position;
            }
            return super.dispatchTouchEvent(ev);
        }
        if (!dragging) {
            // The long press on the held cell has started edit mode: the grid stops handling
            // this touch, and the cell follows it.
            dragging = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (position != INVALID_POSITION && dragPosition != INVALID_POSITION && position != dragPosition) {
                    ((BaseDynamicGridAdapter) getAdapter()).reorderItems(dragPosition, position);
                    dragPosition = position;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (dropListener != null) {
                    dropListener.onActionDrop();
                }
                break;
        }
        return true;
    }
}
