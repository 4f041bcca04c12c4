/*
 * Before the list decides whether to intercept a new touch, it closes every attached
 * SwipeItemLayout row except the one under the finger. It then leaves the decision to
 * RecyclerView's own interception, so scrolling and clicks work as usual.
 */
package com.torvabex.mobilecredential.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list of SwipeItemLayout rows: touching one row closes any other that is open.
 */
public class SwipeMenuRecyclerView extends RecyclerView {

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // findChildViewUnder gives null over empty space, and then every open row closes.
            View touched = findChildViewUnder(event.getX(), event.getY());
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != touched && getChildAt(i) instanceof SwipeItemLayout) {
                    ((SwipeItemLayout) getChildAt(i)).close();
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
