package com.lorvelix.edu.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * @method name: 视频列表行间距
 * Leaves a gap under every cell of the video grid; the spacer cells of the adapter already keep
 * the columns apart.
 */
public class VideosDivider extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public VideosDivider(Context context) {
        mSpace = (int) (15 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, mSpace);
    }
}
