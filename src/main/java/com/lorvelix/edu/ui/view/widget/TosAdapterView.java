package com.lorvelix.edu.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of the wheel gallery: holds the selected position and tells the OnItemSelectedListener when
 * the selection has settled on a new item.
 */
public abstract class TosAdapterView<T extends Adapter> extends ViewGroup {
    public static final int INVALID_POSITION = -1;

    int mSelectedPosition = INVALID_POSITION;
    private int mNotifiedPosition = INVALID_POSITION;
    private OnItemSelectedListener mOnItemSelectedListener;

    public TosAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract View getSelectedView();

    /**
     * The adapter's item at the selected position, or null when nothing is selected.
     */
    public Object getSelectedItem() {
        T adapter = getAdapter();
        if (adapter == null || mSelectedPosition < 0 || mSelectedPosition >= adapter.getCount()) {
            return null;
        }
        return adapter.getItem(mSelectedPosition);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    /**
     * Calls selectionChanged once per new settled position.
     */
    void checkSelectionChanged() {
        if (mSelectedPosition != mNotifiedPosition) {
            mNotifiedPosition = mSelectedPosition;
            selectionChanged();
        }
    }

    protected void selectionChanged() {
        if (mOnItemSelectedListener == null) {
            return;
        }
        if (mSelectedPosition >= 0) {
            mOnItemSelectedListener.onItemSelected(this, getSelectedView(), mSelectedPosition,
                    getAdapter().getItemId(mSelectedPosition));
        } else {
            mOnItemSelectedListener.onNothingSelected(this);
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(TosAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(TosAdapterView<?> parent);
    }
}
