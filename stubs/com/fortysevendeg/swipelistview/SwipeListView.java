// Stand-in for the swipelistview library (com.fortysevendeg.swipelistview.SwipeListView): a ListView whose rows slide their front view aside on a horizontal swipe.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A row is a ViewGroup whose last child is the front view and whose other children, drawn under
 * it, form the back view; a row without children only reports taps. A swipe past a third of the
 * row's width leaves the front view open by three quarters of it; scrolling the list closes the
 * open rows.
 */
public class SwipeListView extends ListView {
    private final int touchSlop;
    private BaseSwipeListViewListener listener;
    /** Open rows: position to whether they were opened to the right. */
    private final Map<Integer, Boolean> opened = new HashMap<>();
    private float downX, downY, startTranslation;
    private int downPosition = INVALID_POSITION;
    private View front;
    private boolean swiping, scrolling;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        this.listener = listener;
    }

    public void closeItemsExceptAtPostion(int position) {
        for (Iterator<Integer> it = opened.keySet().iterator(); it.hasNext(); ) {
            int open = it.next();
            if (open != position) {
                it.remove();
                slide(open, 0);
            }
        }
    }

    public void closeOpenedItems() {
        closeItemsExceptAtPostion(INVALID_POSITION);
    }

    private View row(int position) {
        return getChildAt(position - getFirstVisiblePosition());
    }

    /**
     * The front view is the row's last child in this stub; the library finds its front and back
     * views by the ids given in its swipeFrontView and swipeBackView attributes.
     */
    private View frontOf(View row) {
        return row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1
                ? ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1) : null;
    }

    /**
     * The open position is fixed here at three quarters of the front view's width; the library
     * takes it from its swipeOffsetLeft and swipeOffsetRight attributes.
     */
    private float openOffset(View front, boolean toRight) {
        return (toRight ? 0.75f : -0.75f) * front.getWidth();
    }

    private void slide(int position, float translation) {
        View f = frontOf(row(position));
        if (f != null) {
            f.animate().translationX(translation);
        }
    }

    /** Rows are reused, so each laid-out row gets the state of the position it shows now. */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            View f = frontOf(getChildAt(i));
            Boolean toRight = opened.get(getFirstVisiblePosition() + i);
            if (f != null && !(swiping && f == front)) {
                f.setTranslationX(toRight == null ? 0 : openOffset(f, toRight));
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float dx = event.getX() - downX, dy = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                front = downPosition == INVALID_POSITION ? null : frontOf(row(downPosition));
                startTranslation = front == null ? 0 : front.getTranslationX();
                swiping = scrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && !scrolling && front != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                } else if (!swiping && !scrolling && Math.abs(dy) > touchSlop) {
                    scrolling = true;
                    closeOpenedItems();
                }
                if (swiping) {
                    front.setTranslationX(startTranslation + dx);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (swiping) {
                    finishSwipe();
                    return true;
                }
                boolean handled = super.dispatchTouchEvent(event);
                View row = downPosition == INVALID_POSITION ? null : row(downPosition);
                View tapped = front != null ? front : row;
                float left = tapped == null ? 0 : (tapped == row || row == null ? 0 : row.getLeft()) + tapped.getLeft() + tapped.getTranslationX();
                if (!scrolling && Math.abs(dx) <= touchSlop && tapped != null && listener != null
                        && downX >= left && downX < left + tapped.getWidth()) {
                    listener.onClickFrontView(downPosition);
                }
                return handled;
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    finishSwipe();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private void finishSwipe() {
        swiping = false;
        float translation = front.getTranslationX();
        if (Math.abs(translation) > front.getWidth() / 3f) {
            boolean toRight = translation > 0;
            front.animate().translationX(openOffset(front, toRight));
            Boolean was = opened.put(downPosition, toRight);
            if (listener != null && (was == null || was != toRight)) {
                listener.onOpened(downPosition, toRight);
            }
        } else {
            front.animate().translationX(0);
            opened.remove(downPosition);
        }
    }
}
