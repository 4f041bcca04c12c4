package com.torvabex.mobilecredential.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A list row whose first child, the content, slides left under a finger to uncover the children
 * after it, the menu, laid out to its right at their own widths.
 */
public class SwipeItemLayout extends ViewGroup {

    private final int _touchSlop;
    private float _downX = 0;
    private float _downY = 0;
    private float _lastX = 0;
    private boolean _isDragging = false;

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private int getMenuWidth() {
        int width = 0;
        for (int i = 1; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int height = content.getMeasuredHeight();
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getChildAt(i).getLayoutParams().width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(content.getMeasuredWidth(), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            _downX = event.getX();
            _downY = event.getY();
            _isDragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - _downX;
            // A drag that is more sideways than up or down moves the row, not the list.
            if (Math.abs(dx) > _touchSlop && Math.abs(dx) > Math.abs(event.getY() - _downY)) {
                _isDragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        _lastX = event.getX();
        return _isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int x = (int) (getScrollX() + _lastX - event.getX());
            scrollTo(Math.max(0, Math.min(getMenuWidth(), x)), 0);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Let go, the row settles open when more than half of the menu shows, else closed.
            scrollTo((getScrollX() > getMenuWidth() / 2) ? getMenuWidth() : 0, 0);
        }
        _lastX = event.getX();
        return true;
    }

    public void close() {
        scrollTo(0, 0);
    }
}
