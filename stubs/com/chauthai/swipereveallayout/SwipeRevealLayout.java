// Small working replacement of com.chauthai.swipereveallayout.SwipeRevealLayout, written from the
// app's callers: not the original library. It holds two children: the first is the secondary view
// (e.g. a delete button), laid at the right edge behind the second, the main view, which fills the
// layout. Dragging the main view to the left reveals the secondary view; on release it settles open
// (more than half revealed) or closed. setLockDrag(true) turns dragging off.
package com.chauthai.swipereveallayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeRevealLayout extends ViewGroup {

    /** Told when the layout settles open or closed; used by ViewBinderHelper. */
    interface StateListener {
        void onStateChanged(SwipeRevealLayout layout, boolean open);
    }

    private final int touchSlop;
    private boolean lockDrag;
    private boolean open;
    private int offset;
    private ValueAnimator animator;
    private StateListener stateListener;

    private boolean dragging;
    private float downX;
    private float downY;
    private int startOffset;

    /**
     * The attributes go only to ViewGroup, so this stub always reveals the secondary view from the
     * right edge, unlike the library, whose XML attributes choose the drag edge and mode.
     */
    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLockDrag(boolean lock) {
        lockDrag = lock;
    }

    /**
     * Package-private in this stub, unlike the library, where open and close are public methods
     * the app can call on a layout directly.
     */
    void open(boolean animation) {
        settle(true, animation);
    }

    void close(boolean animation) {
        settle(false, animation);
    }

    void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    private View secondaryView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private View mainView() {
        return getChildAt(getChildCount() - 1);
    }

    private int revealWidth() {
        View secondary = secondaryView();
        return secondary != null ? secondary.getMeasuredWidth() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, child.getMeasuredWidth());
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        // Both children take the full height; the main view also takes the full width.
        int innerWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = child == mainView() ? innerWidth : Math.min(child.getMeasuredWidth(), innerWidth);
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int right = r - l - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = child == mainView() ? getPaddingLeft() : right - child.getMeasuredWidth();
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        if (!dragging && (animator == null || !animator.isRunning())) {
            setOffset(open ? -revealWidth() : 0);
        }
    }

    /** Moves the main view left by -offset; the secondary view's visibility is the app's. */
    private void setOffset(int offset) {
        this.offset = offset;
        if (getChildCount() > 0) {
            mainView().setTranslationX(offset);
        }
    }

    private void settle(boolean open, boolean animation) {
        boolean changed = this.open != open;
        this.open = open;
        if (animator != null) {
            animator.cancel();
        }
        int to = open ? -revealWidth() : 0;
        if (animation && to != offset) {
            animator = ValueAnimator.ofInt(offset, to);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOffset((Integer) animation.getAnimatedValue());
                }
            });
            animator.start();
        } else {
            setOffset(to);
        }
        if (changed && stateListener != null) {
            stateListener.onStateChanged(this, open);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (lockDrag) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lockDrag) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                if (dragging) {
                    setOffset(Math.max(-revealWidth(), Math.min(0, startOffset + (int) (ev.getX() - downX))));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    settle(offset < -revealWidth() / 2, true);
                }
                return true;
        }
        return true;
    }

    private void startDrag(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        startOffset = offset;
        dragging = false;
    }

    private void checkDragStart(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            dragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }
}
