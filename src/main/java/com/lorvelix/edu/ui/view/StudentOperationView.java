/*
 * Panel of actions for one student: it shows the name and lets the user talk to, invite or reward
 * that student. It closes itself after close, talk or invite. show stores the user, resets the
 * buttons and stars, then calls the CallBack's getMaxStars. That method returns nothing, so the
 * star limit reaches the view through the public maxStars field, which is read only when the
 * reward button opens the star row. Talk and invite hand the stored user to the CallBack before
 * hide clears it.
 */
package com.lorvelix.edu.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvelix.edu.R;
import com.lorvelix.edu.models.UserInfo;

public class StudentOperationView extends FrameLayout {

  private View mBtnClose;
  private TextView mTvName;
  private View mBtnTalk;
  private View mBtnInvite;
  private View mBtnReward;
  private View mViewStars;
  private View mViewStar1;
  private View mViewStar2;
  private View mViewStar3;

  private UserInfo mUserInfo;

  private CallBack mCallBack;
 /**
  * Number of stars the reward row may offer; it is read when the row opens, not when it is set.
  */
 public int maxStars;

  public void setCallBack(CallBack callBack) {
    this.mCallBack = callBack;
  }

  private OnClickListener mOnClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      // The three stars also use this listener but match no branch, so tapping a star does nothing
      // here.
      if (v.equals(mBtnClose)) {
        hide();
      } else if (v.equals(mBtnTalk)) {
        if (null != mCallBack) {
          // Called before hide, because hide sets mUserInfo to null.
          mCallBack.doTalk(mUserInfo);
        }
        hide();
      } else if (v.equals(mBtnInvite)) {
        if (null != mCallBack) {
          mCallBack.doInvite(mUserInfo);
        }
        hide();
      } else if (v.equals(mBtnReward)) {
        // Reward toggles the star row, and only opening it applies the limit.
        if (mViewStars.getVisibility() == View.VISIBLE) {
          mViewStars.setVisibility(View.INVISIBLE);
        } else {
          mViewStars.setVisibility(View.VISIBLE);
          Log.i("TAG", "onClick: ---maxStars--->" + maxStars);
          initStars(maxStars);
        }
      }
    }
  };
  /**
   * Only disables stars and never re-enables them; reset turns all three back on at each show.
   * Example: maxStars 1 leaves only star1 enabled, while 3 or more leaves all three.
   */
  private void initStars(int maxStars) {
    if (maxStars < 1) {
      mViewStar1.setEnabled(false);
      mViewStar2.setEnabled(false);
      mViewStar3.setEnabled(false);
    } else if (maxStars == 1) {
      mViewStar2.setEnabled(false);
      mViewStar3.setEnabled(false);
    } else if (maxStars == 2) {
      mViewStar3.setEnabled(false);
    }
  }

  public StudentOperationView(@NonNull Context context) {
    super(context);
    init();
  }

  public StudentOperationView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public StudentOperationView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    View.inflate(getContext(), R.layout.view_operate_students, this);

    findAndInitViews();
  }

  private void findAndInitViews() {
    mBtnClose = findViewById(R.id.btn_close);
    mTvName = (TextView) findViewById(R.id.tv_name);
    mBtnTalk = findViewById(R.id.btn_talk);
    mBtnInvite = findViewById(R.id.btn_invite);
    mBtnReward = findViewById(R.id.btn_reward);
    mViewStars = findViewById(R.id.starts);
    mViewStar1 = findViewById(R.id.star1);
    mViewStar2 = findViewById(R.id.star2);
    mViewStar3 = findViewById(R.id.star3);

    mBtnClose.setOnClickListener(mOnClickListener);
    mBtnTalk.setOnClickListener(mOnClickListener);
    mBtnInvite.setOnClickListener(mOnClickListener);
    mBtnReward.setOnClickListener(mOnClickListener);
    mViewStar1.setOnClickListener(mOnClickListener);
    mViewStar2.setOnClickListener(mOnClickListener);
    mViewStar3.setOnClickListener(mOnClickListener);
  }

  private void reset() {
    if (null != mUserInfo) {
      mTvName.setText(mUserInfo.nickName);

    }
    mBtnInvite.setEnabled(true);
    mBtnReward.setEnabled(true);
    mViewStar1.setEnabled(true);
    mViewStar2.setEnabled(true);
    mViewStar3.setEnabled(true);
    mViewStars.setVisibility(View.INVISIBLE);
  }

  /**
   * Order matters: reset reads mUserInfo for the name, and the callback runs after the star row is
   * hidden, so a maxStars value set during it is used at the next reward tap.
   */
  public void show(UserInfo userInfo) {
    this.mUserInfo = userInfo;

    setVisibility(View.VISIBLE);
    reset();
    getMaxStars();
  }

  private void getMaxStars() {
    if (mCallBack != null) {
      mCallBack.getMaxStars();
    }
  }

  public void hide() {
    mUserInfo = null;
    setVisibility(View.GONE);
  }

  public interface CallBack {

    void getMaxStars();

    void doTalk(UserInfo userInfo);

    void doInvite(UserInfo userInfo);
  }
}
