package com.lorvelix.edu.ui.view.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

/**
 * A small gallery of adapter views laid out in a column. The selected item sits in the centre, the
 * slot, and the others line up above and below it. Dragging or flinging moves the items; whichever item
 * passes the slot becomes selected, and when the motion ends the items snap so that it sits
 * exactly in the slot and the listener is told. One view per adapter item is kept, so it suits
 * short lists such as date wheels.
 */
public class TosGallery extends TosAdapterView<SpinnerAdapter> {
    private SpinnerAdapter mAdapter;
    private int mGravity = Gravity.CENTER;
    private float mUnselectedAlpha = 0.5f;
    /**
     * How far the items are moved from their rest place along the column; positive is down.
     */
    private float mOffset;
    private boolean mTouching;
    private boolean mMoving;
    private int mLastScrollerX;
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillChildren();
        }

        @Override
        public void onInvalidated() {
            fillChildren();
        }
    };

    private final Runnable mMotion = new Runnable() {
        @Override
        public void run() {
            stepMotion();
        }
    };

    private final Runnable mSelectionNotifier = new Runnable() {
        @Override
        public void run() {
            if (!mMoving) {
                checkSelectionChanged();
            }
        }
    };

    public TosGallery(Context context) {
        this(context, null);
    }

    public TosGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TosGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                mMoving = true;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                trackMotion(-distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mLastScrollerX = 0;
                mScroller.fling(0, 0, (int) velocityY, 0,
                        Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                return true;
            }
        });
    }

    /**
     * WheelView asks for a vertical gallery (2), the one orientation laid out.
     */
    public void setOrientation(int orientation) {
        requestLayout();
    }

    /**
     * Places the items across the column (e.g. CENTER_HORIZONTAL).
     */
    public void setGravity(int gravity) {
        mGravity = gravity;
        requestLayout();
    }

    /**
     * WheelView asks for the slot in the centre, the one slot laid out.
     */
    public void setSlotInCenter(boolean slotInCenter) {
        requestLayout();
    }

    public void setUnselectedAlpha(float unselectedAlpha) {
        mUnselectedAlpha = unselectedAlpha;
        requestLayout();
    }

    @Override
    public SpinnerAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(SpinnerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        mSelectedPosition = INVALID_POSITION;
        fillChildren();
    }

    /**
     * Without animation (or before the first layout) the item jumps into the slot; with it the
     * items glide there, passing the selection along on the way.
     */
    public void setSelection(int position, boolean animate) {
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        mScroller.forceFinished(true);
        if (animate && getWidth() > 0 && mSelectedPosition >= 0) {
            int distance = 0;
            for (int i = Math.min(position, mSelectedPosition); i < Math.max(position, mSelectedPosition); i++) {
                distance += distance(i);
            }
            mLastScrollerX = 0;
            mScroller.startScroll(0, 0, position > mSelectedPosition ? -distance : distance, 0);
            mMoving = true;
            postMotion();
        } else {
            mSelectedPosition = position;
            mOffset = 0;
            requestLayout();
        }
    }

    @Override
    public View getSelectedView() {
        if (mSelectedPosition < 0 || mSelectedPosition >= getChildCount()) {
            return null;
        }
        return getChildAt(mSelectedPosition);
    }

    public int getCenterOfGallery() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 2 + getPaddingTop();
    }

    /**
     * Smallest measured height of the item views, 0 before they are measured.
     */
    public int getItemViewMinHeight() {
        int min = 0;
        for (int i = 0; i < getChildCount(); i++) {
            int height = getChildAt(i).getMeasuredHeight();
            if (height > 0 && (min == 0 || height < min)) {
                min = height;
            }
        }
        return min;
    }

    /**
     * One child per adapter item, rebuilt whenever the data changes; the selection is kept if it
     * still exists, else moved to the last item.
     */
    private void fillChildren() {
        mScroller.forceFinished(true);
        removeAllViews();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View child = mAdapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            addView(child, params != null ? params : generateDefaultLayoutParams());
        }
        if (mSelectedPosition >= count) {
            mSelectedPosition = count - 1;
        }
        if (mSelectedPosition < 0 && count > 0) {
            mSelectedPosition = 0;
        }
        mOffset = 0;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int maxWidth = 0, sumHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            child.measure(getChildMeasureSpec(widthMeasureSpec, horizontalPadding, params.width), alongSpec(params.height));
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            sumHeight += child.getMeasuredHeight();
        }
        int width = maxWidth + horizontalPadding;
        int height = sumHeight + verticalPadding;
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    /**
     * Items take their own height unless they ask for a fixed one.
     */
    private static int alongSpec(int size) {
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
        // Posted, so listeners may change adapters without doing it inside a layout pass.
        removeCallbacks(mSelectionNotifier);
        post(mSelectionNotifier);
    }

    private void layoutChildren() {
        int count = getChildCount();
        if (count == 0 || mSelectedPosition < 0) {
            return;
        }
        View selected = getChildAt(mSelectedPosition);
        int start = getCenterOfGallery() - size(selected) / 2 + Math.round(mOffset);
        int before = start;
        for (int i = mSelectedPosition - 1; i >= 0; i--) {
            View child = getChildAt(i);
            before -= size(child);
            layoutChild(child, before, mUnselectedAlpha);
        }
        int after = start;
        for (int i = mSelectedPosition; i < count; i++) {
            View child = getChildAt(i);
            layoutChild(child, after, i == mSelectedPosition ? 1f : mUnselectedAlpha);
            after += size(child);
        }
    }

    private void layoutChild(View child, int start, float alpha) {
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        int gravity = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int space = getWidth() - getPaddingLeft() - getPaddingRight() - width;
        int left = getPaddingLeft() + (gravity == Gravity.LEFT ? 0 : gravity == Gravity.RIGHT ? space : space / 2);
        child.layout(left, start, left + width, start + height);
        child.setAlpha(alpha);
    }

    private int size(View child) {
        return child.getMeasuredHeight();
    }

    /**
     * Distance between the centres of item i and item i + 1.
     */
    private int distance(int i) {
        return (size(getChildAt(i)) + size(getChildAt(i + 1))) / 2;
    }

    /**
     * Moves the items by delta pixels, selecting the item nearest the slot. Returns true when an
     * end item is already in the slot and the move was stopped there.
     */
    private boolean trackMotion(float delta) {
        int count = getChildCount();
        if (count == 0) {
            return true;
        }
        mOffset += delta;
        int position = mSelectedPosition;
        while (mOffset > 0 && position > 0 && mOffset * 2 >= distance(position - 1)) {
            mOffset -= distance(position - 1);
            position--;
        }
        while (mOffset < 0 && position < count - 1 && -mOffset * 2 >= distance(position)) {
            mOffset += distance(position);
            position++;
        }
        boolean atEnd = (position == 0 && mOffset > 0) || (position == count - 1 && mOffset < 0);
        if (atEnd) {
            mOffset = 0;
        }
        mSelectedPosition = position;
        layoutChildren();
        invalidate();
        return atEnd;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getChildCount() == 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouching = true;
        }
        mGestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The motion steps then run the fling, or snap straight away.
            mTouching = false;
            postMotion();
        }
        return true;
    }

    /**
     * Runs the fling or snap one animation frame at a time, as Gallery's fling runnable does, so it
     * does not wait for the view to be drawn.
     */
    private void postMotion() {
        removeCallbacks(mMotion);
        postOnAnimation(mMotion);
    }

    private void stepMotion() {
        if (!mMoving || mTouching) {
            return;
        }
        if (mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            if (trackMotion(x - mLastScrollerX)) {
                mScroller.forceFinished(true);
            }
            mLastScrollerX = x;
            postMotion();
        } else if (Math.round(mOffset) != 0) {
            // Snap the nearest item into the slot.
            mLastScrollerX = 0;
            mScroller.startScroll(0, 0, -Math.round(mOffset), 0, 200);
            postMotion();
        } else {
            mOffset = 0;
            mMoving = false;
            layoutChildren();
            post(mSelectionNotifier);
        }
    }
}
