/*
 * Base screen for subclasses. onCreate inflates a shared layout with avatar, name, score, setting
 * and gift controls, a left list and a right container. It then reads the current user from
 * DataCenter and calls the subclass hooks init and bindContentData, in that order. onResume
 * refreshes the avatar and name, so edits made on other screens show on return. The avatar and
 * setting icons open other screens with a slide transition. SpaceItemDecoration offers per-item
 * spacing for lists.
 */
package com.lorvelix.edu.ui.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.engine.ImageEngine;
import com.lorvelix.edu.models.UserInfo;
import com.lorvelix.utils.SystemTool;

public abstract class BaseReadyActivity extends PermissionActivity implements View.OnClickListener {
    //UI
    public RelativeLayout content;
    public ImageView mIvAvatar;
    public ImageView mIvStar;
    public ImageView mIvGif;
    public ImageView mIvSetting;
    public TextView mTvName;
    public TextView mTvScore;
    public UserInfo info;
    public ViewStub mViewStub;
    protected FrameLayout mRightContainer;
    protected RecyclerView mRecycleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved fragment state is removed before super.onCreate runs, so no fragments are
        // restored and subclasses rebuild them.
        if (savedInstanceState != null) {
            // 丢弃保存的 Fragment 状态，避免从后台恢复时出错
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_study);
        initView();
        // info is set after initView and before init and bindContentData, so both hooks can read
        // it. It keeps the reference DataCenter held at creation time.
        info = DataCenter.getInstance().userInfo;
        init();
        bindContentData();
    }

    private void initView() {
        content = findViewById(R.id.activity_main);
        mIvAvatar = findViewById(R.id.iv_avatar);
        mIvStar = findViewById(R.id.iv_star);
        mIvGif = findViewById(R.id.iv_gift);
        mIvSetting = findViewById(R.id.iv_seting);
        mTvName = findViewById(R.id.tv_name);
        mTvScore = findViewById(R.id.tv_score);
        mRightContainer = findViewById(R.id.right_content);
        mRecycleView = findViewById(R.id.left_list);
        mViewStub = findViewById(R.id.view_stub);
        mIvAvatar.setOnClickListener(this);
        mIvSetting.setOnClickListener(this);
        mIvGif.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the avatar and name reflect any change made to
        // info elsewhere.
        bindUserInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected abstract void init();

    public abstract void bindContentData();

    public void bindUserInfo() {
        // An empty avatar leaves the current image in place. The URL asks ImageEngine for a 30dp
        // square in pixels, the image is cropped to a circle, and a 10% thumbnail is shown first.
        if (!TextUtils.isEmpty(info.avatar))
            Glide.with(this).load(ImageEngine.getImageUrl(info.avatar, SystemTool.dip2px(BaseReadyActivity.this, 30.0f),
                    SystemTool.dip2px(BaseReadyActivity.this, 30.0f))).apply(RequestOptions.circleCropTransform()).thumbnail(0.1f).into(mIvAvatar);
        mTvName.setText(info.nickName);
    }

    /**
     * The score text is written only here, so it changes only when this method is called.
     */
    public void updateStar() {
        mTvScore.setText(String.valueOf(info.star));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_avatar:
                Intent intent = new Intent(this, OtherInfoActivity.class);
                startActivity(intent);
                // Called straight after startActivity so the new screen slides in from the right
                // while this one slides out to the left.
                overridePendingTransition(R.anim.ani_right_in, R.anim.ani_left_out);
                break;
            case R.id.iv_gift:

                break;
            case R.id.iv_seting:
                intent = new Intent(this, OtherActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.ani_right_in, R.anim.ani_left_out);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private Rect rect;
        private boolean isTopNeed;

        public SpaceItemDecoration(Rect rect, boolean isTopNeed) {
            this.rect = rect;
            this.isTopNeed = isTopNeed;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every item except the first gets the top offset, and the first gets it too when
            // isTopNeed is true. Left and right apply to all items, and the bottom is never set.
            if (parent.getChildLayoutPosition(view) != 0 || isTopNeed)
                outRect.top = rect.top;
            outRect.left = rect.left;
            outRect.right = rect.right;
        }

    }
}
