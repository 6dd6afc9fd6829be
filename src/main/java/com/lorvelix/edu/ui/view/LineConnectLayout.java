/*
 * Horizontal row of up to three co-host video tiles that appear and disappear as streams connect.
 * initRootArr creates three LineConnectController tiles and returns their video views, and each
 * tile reports back to this layout through ConnectCallBack. onConnect shows the layout and adds
 * the tile whose video view carries the identifier; onDisConnect removes it and hides the layout
 * once it is empty. A LayoutTransition scales tiles in and out, and the tile side length comes
 * from the measured width.
 */
package com.lorvelix.edu.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.lorvelix.edu.ui.ConnectCallBack;
import com.lorvelix.utils.SystemTool;
import com.tencent.ilivesdk.view.ILiveRootView;

import java.util.ArrayList;
import java.util.List;

/**
 * @method name: 连麦view layout
 */
public class LineConnectLayout extends LinearLayout implements ConnectCallBack {
    /**
     * Every tile created by initRootArr, attached or not; whether a tile is on screen is checked
     * with indexOfChild.
     */
    private List<LineConnectController> mLineConnectArr = new ArrayList<>();
    private int margin;
    /**
     * Tile side in pixels, set on the first measure and then kept.
     */
    private int rect;

    public LineConnectLayout(Context context) {
        super(context);
    }

    /**
     * Only this constructor sets the margin and the add and remove transitions.
     */
    public LineConnectLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        margin = SystemTool.dip2px(context, 5);
        LayoutTransition transition = new LayoutTransition();
        setLayoutTransition(transition);

        //加载item
        Animator inAnimation = getAnimation(true);
        transition.setAnimator(LayoutTransition.APPEARING, inAnimation);
        transition.setStartDelay(LayoutTransition.APPEARING, 0);
        transition.enableTransitionType(LayoutTransition.APPEARING);
        transition.setDuration(LayoutTransition.APPEARING, 500);

        //删除item
        transition.setDuration(LayoutTransition.DISAPPEARING, 500);
        // CHANGE_APPEARING has zero duration, so the other tiles move at once when one is added.
        transition.setDuration(LayoutTransition.CHANGE_APPEARING, 0);
        Animator outAnimation = getAnimation(false);
        transition.setAnimator(LayoutTransition.DISAPPEARING, outAnimation);
    }

    public LineConnectLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The animators have no target because LayoutTransition applies them to the child being added
     * or removed. Adding scales from 0 up to 1.5 and back to 1; removing scales from 1.5 down to
     * 0.
     */
    public Animator getAnimation(boolean isAdd) {
        ObjectAnimator scaleXAnim;
        ObjectAnimator scaleYAnim;
        AnimatorSet bornAnimatorSet = new AnimatorSet();
        if (isAdd) {
            // 缩放
            scaleXAnim = ObjectAnimator.ofFloat(null, "scaleX", 0f, 1.5f, 1f);
            scaleYAnim = ObjectAnimator.ofFloat(null, "scaleY", 0f, 1.5f, 1f);
        } else {
            // 缩小
            scaleXAnim = ObjectAnimator.ofFloat(null, "scaleX", 1.5f, 0f);
            scaleYAnim = ObjectAnimator.ofFloat(null, "scaleY", 1.5f, 0f);
        }
        scaleXAnim.setInterpolator(new DecelerateInterpolator());
        scaleYAnim.setInterpolator(new DecelerateInterpolator());
        bornAnimatorSet.play(scaleXAnim).with(scaleYAnim);
        return bornAnimatorSet;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Computed only while rect is 0, so later measures do not change a size already given to
        // tiles.
        if (rect > 0) return;
        // Three tiles and four margins share the width: for 1080 px and a 15 px margin, (1080 -
        // 60) / 3 = 340.
        rect = (int) ((this.getMeasuredWidth() - margin * 4) * 1.0f / 3);
    }

    /**
     * Tiles take rect when created, so calling this before the first measure gives them a side of
     * 0.
     */
    public List<ILiveRootView> initRootArr() {
        List<ILiveRootView> views = new ArrayList<>();
        while (views.size() < 3) {
            LineConnectController lineConnectController = new LineConnectController(getContext());
            lineConnectController.setConnectCallBack(this);
            lineConnectController.setLiveRect(rect);
            views.add(lineConnectController.getLiveRootView());
            mLineConnectArr.add(lineConnectController);
        }
        return views;
    }

    @Nullable
    public View getFrameView(String identifier) {
        // A frame image is returned only while the layout is not GONE and the matching tile is
        // attached; the match uses the identifier recorded in onHasVideo.
        if (this.getVisibility() == View.GONE) return null;
        for (LineConnectController controller : mLineConnectArr) {
            if (identifier.equals(controller.getIdentifierTag()) && this.indexOfChild(controller.getChild()) != -1)
                return controller.getIvFrame();
        }
        return null;

    }

    public void onDestroy() {
        for (int i = 0; i < mLineConnectArr.size(); i++)
            mLineConnectArr.get(i).onDestroy();
        mLineConnectArr.clear();
        removeAllViews();

    }

    @Override
    public void onConnect(String identifier) {
        if (this.getVisibility() == View.GONE)
            this.setVisibility(VISIBLE);
        for (int i = 0; i < mLineConnectArr.size(); i++) {
            LineConnectController controller = mLineConnectArr.get(i);
            // A tile is added only when its video view's identifier matches and it is not already
            // a child, so a repeated call for the same stream adds nothing.
            if (identifier.equals(controller.getLiveRootView().getIdentifier()) && this.indexOfChild(controller.getChild()) == -1) {
                LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                childParams.leftMargin = margin;
                this.addView(controller.getChild(), childParams);
            }
        }
    }

    @Override
    public void onDisConnect(String identifier) {

        //断开连接
        for (int i = 0; i < mLineConnectArr.size(); i++) {
            LineConnectController controller = mLineConnectArr.get(i);
            if (identifier.equals(controller.getLiveRootView().getIdentifier())) {
                if (this.indexOfChild(controller.getChild()) != -1)
                    this.removeView(controller.getChild());
            }
        }
        // The row is hidden only once the last tile has been removed.
        if (this.getVisibility() == View.VISIBLE && this.getChildCount() == 0) {
            this.setVisibility(GONE);
        }
    }

}
