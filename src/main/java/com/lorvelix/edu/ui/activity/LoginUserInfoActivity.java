/*
 * Collects a child's nickname and an optional cropped avatar, saves them, then routes to the next
 * screen based on the saved profile. The launching intent can carry a nickname, a cropped image
 * path, upload results and a success flag, which setOriginalDatas shows when the screen opens.
 * Tapping the head image picks a photo through the system gallery, then hands it to UCrop and
 * closes this screen. The next-step button validates the name and calls BusinessManager.update. On
 * success it calls getUserInfo, whose result decides which activity to open.
 */
package com.lorvelix.edu.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.UpdateUserInfo;
import com.lorvelix.edu.network.result.UserInfoResult;
import com.lorvelix.edu.ui.view.UCrop;
import com.lorvelix.edu.utils.BusinessManager;
import com.lorvelix.edu.utils.TipsDialogUtil;
import com.tbruyelle.rxpermissions.Permission;

import java.io.File;

import rx.functions.Action1;

public class LoginUserInfoActivity extends PermissionActivity implements View.OnClickListener {
    private EditText childName;
    private ImageView selectImg;
    private FrameLayout contentLayout;
    private ImageView headImg;
    private ImageView hatImg;

    private BusinessManager manager;

    /**
     * Copied from the launching intent and sent unchanged with the nickname; when avatar is empty
     * both values are dropped, even if avatarCap is set.
     */
    private String avatar;
    private String avatarCap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_userinfo_main);
        manager = BusinessManager.getInstance();
        initView();
        // Runs after initView because it writes into the views that initView looks up.
        setOriginalDatas();

    }

    private void setOriginalDatas() {
        Intent intent = getIntent();
        final String nickName = intent.getStringExtra("nickName");
        if(nickName != null) {
            childName.setText(nickName);
            // Places the cursor after the restored text so typing continues at the end.
            childName.setSelection(nickName.length());
        }

        final boolean uploadHeadSuccess = intent.getBooleanExtra("uploadHeadSuccess",false);
        final String imagePath = intent.getStringExtra("imagePath");
        avatar = intent.getStringExtra("avatar");
        avatarCap = intent.getStringExtra("avatarCap");
        if(uploadHeadSuccess) {
            selectImg.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);

            // Posting defers the work until after layout, so headImg has a real width and height;
            // createScaledBitmap rejects a zero size.
            headImg.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap source = BitmapFactory.decodeFile(imagePath);
                    // An unreadable or missing imagePath leaves the image that the layout already
                    // shows.
                    if(source == null) {
                        return;
                    }
                    Bitmap target = Bitmap.createScaledBitmap(source, headImg.getWidth(), headImg.getHeight(), true);
                    headImg.setImageBitmap(target);
                }
            });

            // The hat is set whether or not the bitmap decodes, from the avatarCap extra.
            int hat = getHat(avatarCap);
            hatImg.setImageResource(hat);
        }
    }

    /**
     * Maps a cap string to a hat icon by substring match, returning the blue icon for null, empty
     * or unmatched input.
     */
    private int getHat(String avatar_cap) {
        if(TextUtils.isEmpty(avatar_cap)) {
            return R.mipmap.login_hat_icon_blue;
        }

        if(avatar_cap.contains("green")) {
            return R.mipmap.login_hat_icon_green;
        } else if(avatar_cap.contains("darkblue")) {
            return R.mipmap.login_hat_icon_darkblue;
        } else if(avatar_cap.contains("blue")) {
            return R.mipmap.login_hat_icon_blue;
        } else if(avatar_cap.contains("orange")) {
            return R.mipmap.login_hat_icon_orange;
        } else if(avatar_cap.contains("purple")) {
            return R.mipmap.login_hat_icon_purple;
        } else if(avatar_cap.contains("red")) {
            return R.mipmap.login_hat_icon_red;
        } else if(avatar_cap.contains("rose")) {
            return R.mipmap.login_hat_icon_rose;
        } else if(avatar_cap.contains("yellow")) {
            return R.mipmap.login_hat_icon_yellow;
        } else {
            return R.mipmap.login_hat_icon_blue;
        }
    }



    private void initView() {
        childName = (EditText) findViewById(R.id.et_child_name);
        selectImg = (ImageView) findViewById(R.id.iv_select_head_img);
        contentLayout = (FrameLayout) findViewById(R.id.fl_mask_head);
        headImg = (ImageView) findViewById(R.id.iv_head);
        hatImg = (ImageView) findViewById(R.id.hat_icon);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        findViewById(R.id.button_next_step).setOnClickListener(this);
        selectImg.setOnClickListener(this);
    }

    private boolean checkNickName(String nickName) {
        // Matches 1 to 10 characters, each from the given CJK ideograph range or an ASCII letter;
        // digits, spaces and punctuation fail, so "Tom1" is rejected and "Tom" is accepted.
        String regEx = "^[\u4e00-\u9fa5a-zA-Z]{1,10}$";
        if (nickName.matches(regEx)) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_left:
            case R.id.btn_right:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles rather than hides: with flag 0 and HIDE_NOT_ALWAYS the keyboard is
                // hidden if showing, but it may also be shown if hidden.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.button_next_step:
                String name = childName.getText().toString().trim();
                // The trimmed empty case gets its own prompt; the regex would also reject it, but
                // with the length message instead.
                if(TextUtils.isEmpty(name)) {
                    TipsDialogUtil.createBaseDialog(this).setContent("请填写姓名").show();
                    return;
                }
                if(checkNickName(name)) {
                    if(TextUtils.isEmpty(avatar)) {
                        update(null,null,name);
                    }else {
                        update(avatar,avatarCap,name);
                    }
                }else {
                    TipsDialogUtil.createBaseDialog(this).setContent("请输入不超过10个的汉字或者字母").show();
                }
                break;
            case R.id.iv_select_head_img:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Only a granted result opens the picker, so a denial leaves the screen
                    // unchanged.
                    requestPermissionEach(new Action1<Permission>() {
                        @Override
                        public void call(Permission permission) {
                            if (permission.granted) {
                                Intent intent = new Intent(Intent.ACTION_PICK,
                                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // Request code 1 must match the check in onActivityResult, as must
                                // the one in the other branch.
                                startActivityForResult(intent, 1);
                            }
                        }
                    }, Manifest.permission.READ_EXTERNAL_STORAGE);
                }else {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 1);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request code is ignored, and the screen stays open.
        if(requestCode == 1 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            initUCrop(uri);
            // This instance closes right after starting the crop screen, so text typed here
            // survives only if it comes back as the nickName extra.
            finish();
        }
    }


    /**
     * Sets avatar and avatarCap on the request only when non-empty; nickName is always set.
     */
    private void update(String avatar,String avatarCap,String nickName) {
        UpdateUserInfo info = new UpdateUserInfo();
        if (!TextUtils.isEmpty(avatar)) {
            info.avatar = avatar;
        }
        if (!TextUtils.isEmpty(avatarCap)) {
            info.avatarCap = avatarCap;
        }

        info.nickName = nickName;
        manager.update(info, new BusinessManager.NextCallBack() {
            @Override
            public <T> void next(T result) {
                // Runs only on success; no error callback is passed, so a failed update leaves the
                // user on this screen with no message.
                getUserInfo(DataCenter.getInstance().loginInfo.jid);
            }
        }, null);
    }

    /**
     * 查询个人信息
     */
    private void getUserInfo(String jid) {
        manager.getUserInfo(jid, new BusinessManager.NextCallBack() {
            @Override
            public <T> void next(T userInfo) {
                // A teacher account only gets a toast and stays here. A student with no course
                // goes to NoCourseActivity, with a course but no class to NoClassActivity, and
                // with both to ClassInfoActivity.
                UserInfoResult infoResult = (UserInfoResult) userInfo;
                if (infoResult.userInfo != null) {
                    if(infoResult.userInfo.isTeacher()) {
                        //老师
                        Toast.makeText(LoginUserInfoActivity.this,"Android客户端暂不支持老师登录，请在iOS端登录",Toast.LENGTH_SHORT).show();
                    }else {
                        if (infoResult.courseInfo == null) {
                            jumpToActivity(NoCourseActivity.class);
                        } else {
                            if (infoResult.classInfo == null) {
                                jumpToActivity(NoClassActivity.class);
                            } else {
                                jumpToActivity(ClassInfoActivity.class);
                            }
                        }
                    }
                } else {
                    Toast.makeText(LoginUserInfoActivity.this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        }, null);
    }

    /**
     * Finishes after starting the target, so back does not return to this form.
     */
    private void jumpToActivity(Class cls) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        startActivity(intent);
        finish();
    }

    private void initUCrop(Uri sourceUri) {
        // A millisecond timestamp makes each crop output a new file in the external storage root.
        String fileName = System.currentTimeMillis() + ".png";
        String path = Environment.getExternalStorageDirectory() + File.separator + fileName;
        Uri destUri = Uri.fromFile(new File(path));
        UCrop.Options options = new UCrop.Options();
        // 设置图片最大缩放比例
        options.setMaxScaleMultiplier(5);
        // 设置动画时间
        options.setImageToCropBoundsAnimDuration(100);


        // The dimension is read in pixels and used for both sides, so the crop is square and no
        // larger than hw by hw.
        int hw = getResources().getDimensionPixelSize(R.dimen.d_197);
        // The typed nickname and this class name travel with the crop request, because this
        // activity finishes before the crop screen returns.
        UCrop.of(sourceUri, destUri).withAspectRatio(1, 1).withMaxResultSize(hw, hw)
                .withOptions(options).setBackClass(LoginUserInfoActivity.class.getName())
                .setNickName(childName.getText().toString().trim()).start(LoginUserInfoActivity.this);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 隐藏键盘
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null) {
                IBinder binder = getCurrentFocus().getWindowToken();
                if (binder != null) {
                    imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        // The touch still goes to the default handling after the keyboard is dismissed.
        return super.onTouchEvent(event);
    }
}
