/*
 * Shows and edits the signed-in user's profile: nickname, sex, age, class level, star count, and
 * an avatar with a hat overlay. onCreate fills the views from the user cached in DataCenter. When
 * the intent carries the avatar-upload flag, it instead sends the new avatar through updateHeader.
 * One click listener serves both the screen's rows and the buttons inside the dialogs it opens,
 * keeping the current dialog and name field between clicks. Each update method sends a partial
 * UpdateUserInfo through BusinessManager and changes the label at once. The cached user is changed
 * only when the success callback runs.
 */
package com.lorvelix.edu.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.engine.ImageEngine;
import com.lorvelix.edu.models.ClassInfo;
import com.lorvelix.edu.models.UpdateUserInfo;
import com.lorvelix.edu.models.UserInfo;
import com.lorvelix.edu.ui.view.UCrop;
import com.lorvelix.edu.ui.view.widget.WheelDialog;
import com.lorvelix.edu.utils.BusinessManager;
import com.lorvelix.utils.SystemTool;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class OtherInfoActivity extends BaseSettingActivity {

    /**
     * Keeps a reference to the activity so the anonymous listener and the dialog builders can use
     * it as their Context.
     */
    OtherInfoActivity context = this;
    /**
     * Holds the sex dialog's content view. showBaseDialog sets it and initView reads it, so
     * initView must run after showBaseDialog.
     */
    private View view;
    private ImageView ivAvatar;
    private ImageView ivMask;
    private TextView tvName, tvSex, tvAge, tvClass, tvStar;
    /**
     * Can be null when DataCenter had no user at creation; onClick reads it again before every
     * action.
     */
    private UserInfo mInfo;
    private BusinessManager manager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = BusinessManager.getInstance();
        setContentView(R.layout.other_info);
        setTitle("个人资料");
        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        ivMask = (ImageView) findViewById(R.id.iv_mask);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvSex = (TextView) findViewById(R.id.tv_sex);
        tvAge = (TextView) findViewById(R.id.tv_age);
        tvClass = (TextView) findViewById(R.id.tv_class);
        tvStar = (TextView) findViewById(R.id.tv_star);
        findViewById(R.id.fl_head).setOnClickListener(clickListener);
        findViewById(R.id.btn_name).setOnClickListener(clickListener);
        findViewById(R.id.btn_sex).setOnClickListener(clickListener);
        findViewById(R.id.btn_age).setOnClickListener(clickListener);
        findViewById(R.id.btn_class).setOnClickListener(clickListener);

        mInfo = DataCenter.getInstance().userInfo;
        if (mInfo != null) {
            tvName.setText(mInfo.nickName);
            tvAge.setText(getAge(mInfo.birthday));
            tvSex.setText("m".equals(mInfo.gender) ? "男" : "女");
            tvStar.setText(String.valueOf(mInfo.star));
        }
        Intent intent = getIntent();
        if (intent.getBooleanExtra("uploadHeadSuccess", false)){
            String imagePath = intent.getStringExtra("imagePath");
            updateHeader(intent.getStringExtra("avatar"), intent.getStringExtra("avatarCap"),imagePath);
        }else {
            if (mInfo != null) {
                ivMask.setImageResource(getHat(mInfo.avatarCap));
                Glide.with(this).load(ImageEngine.getImageUrl(mInfo.avatar)).into(ivAvatar);
            }else {
                // The fetch is made with null callbacks, so nothing here fills the labels when it
                // returns.
                BusinessManager.getInstance().getUserInfo(DataCenter.getInstance().loginInfo.jid, null, null);
            }
        }
        ClassInfo classInfo = DataCenter.getInstance().classInfo;
        if (classInfo != null) {
            // For example, classLevel 2 and lessonCountMax 15 give "L2-Lesson15".
            String classStr = "L" + classInfo.classLevel + "-Lesson" + classInfo.lessonCountMax;
            tvClass.setText(classStr);
        }else {
            // With no class info, both the class row and its divider are removed, so no empty row
            // is left.
            findViewById(R.id.line).setVisibility(View.GONE);
            findViewById(R.id.btn_class).setVisibility(View.GONE);
        }
    }



    private View.OnClickListener clickListener = new View.OnClickListener() {

        // These are shared between clicks: the dialog-button cases below work only after a
        // btn_name or btn_sex click has set them.
        Dialog dialog = null;
        EditText nameInput = null;

        @Override
        public void onClick(View v) {
           if (mInfo == null)
                mInfo = DataCenter.getInstance().userInfo;
            switch (v.getId()) {
                case R.id.btn_age:
                    new WheelDialog(context, mInfo.birthday).show();
                    break;
                // Both cancel buttons dismiss whatever dialog was opened last, whether the name
                // dialog or the sex dialog.
                case R.id.button_cancel:
                case R.id.tv_cancel:
                    dialog.dismiss();
                    break;
                case R.id.button_ok:
                    String name = nameInput.getText().toString().trim();
                    // An empty or whitespace-only name is ignored and the dialog stays open.
                    if (!TextUtils.isEmpty(name)) {
                        updateName(name);
                        dialog.dismiss();
                    }
                    break;
                case R.id.btn_name://修改姓名
                    // modifyNameDialog returns a dialog that is already showing; its buttons are
                    // routed back into this same listener.
                    dialog = modifyNameDialog();
                    if (dialog != null) {
                        nameInput = (EditText) dialog.findViewById(R.id.et_phone);
                        dialog.findViewById(R.id.iv_clear).setOnClickListener(clickListener);
                        dialog.findViewById(R.id.button_ok).setOnClickListener(clickListener);
                        dialog.findViewById(R.id.button_cancel).setOnClickListener(clickListener);
                    }
                    break;
                case R.id.iv_clear:
                    nameInput.setText("");
                    break;
                case R.id.btn_sex://修改性别
                    // The order matters: showBaseDialog sets the view field, refreshLayout sizes
                    // the window, and initView wires the rows through that field.
                    dialog = showBaseDialog();
                    refreshLayout(dialog);
                    initView(dialog);
                    break;
                case R.id.tv_nv:
                    updateSex("f", "女");
                    dialog.dismiss();
                    break;
                case R.id.tv_nan:
                    updateSex("m", "男");
                    dialog.dismiss();
                    break;
                case R.id.fl_head://选择头像
                    // Request code 1 is the code onActivityResult checks before starting the crop.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 1);
                    break;
            }
        }
    };


    /**
     * Returns the age in whole years as a string, from a "yyyy-MM-dd" birthday; an empty, null or
     * unparseable birthday gives "0".
     */
    public static String getAge(String birthday) {
        if (TextUtils.isEmpty(birthday)) return "0";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date birthDay = null;
        try {
            birthDay = sdf.parse(birthday);
        } catch (ParseException e) {
            e.printStackTrace();
            return "0";
        }
        Calendar cal = Calendar.getInstance();
        if (cal.before(birthDay)) {
            throw new IllegalArgumentException(
                    "The birthDay is before Now.It's unbelievable!");
        }

        int yearNow = cal.get(Calendar.YEAR);  //当前年份
        int monthNow = cal.get(Calendar.MONTH);  //当前月份
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH); //当前日期
        cal.setTime(birthDay);
        int yearBirth = cal.get(Calendar.YEAR);
        int monthBirth = cal.get(Calendar.MONTH);
        int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);
        // First the year difference is taken, then one is subtracted if this year's birthday
        // hasn't come yet. Example: born in month 5 on day 20, and today is month 5 day 10 ten
        // years later. The difference is 10; the months are equal and the day is earlier, so the
        // result is 9.
        int age = yearNow - yearBirth;   //计算整岁数
        // A difference of zero returns "0" before the month check, so the result can never drop to
        // -1.
        if (age == 0) return "0";
        // Calendar.MONTH is zero-based for both values, so comparing them directly is consistent.
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) age--;//当前日期在生日之前，年龄减一
            } else {
                age--;//当前月份在生日之前，年龄减一
            }
        }
        return String.valueOf(age);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful gallery pick is handled. The crop is launched and then this activity
        // finishes, so the current screen is dropped while cropping.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri uri = intent.getData();
            initUCrop(uri);
            finish();
        }
    }

    private void initUCrop(Uri uri) {
        // The current time in milliseconds names each crop, so repeated picks write to separate
        // PNG files in the external storage root.
        String destinationFileName = System.currentTimeMillis() + ".png";
        String path = Environment.getExternalStorageDirectory() + File.separator + destinationFileName;
        Uri out = Uri.fromFile(new File(path));
        UCrop.Options options = new UCrop.Options();
        options.setMaxScaleMultiplier(5);
        options.setImageToCropBoundsAnimDuration(100);
        // Together with the 1:1 ratio, this caps the crop at a square of this dimension in pixels
        // on each side.
        int limit = getResources().getDimensionPixelSize(R.dimen.d_197);
        UCrop uCrop = UCrop.of(uri, out)
                .withAspectRatio(1, 1)
                .withMaxResultSize(limit, limit)
                .withOptions(options)
                .setBackClass(OtherInfoActivity.class.getName());
        uCrop.start(this);
    }

    /**
     * Measures the decor view with no size limits and sizes the window to that natural width and
     * height.
     */
    private void refreshLayout(Dialog dialog) {
        View view = dialog.getWindow().getDecorView();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        int measuredWidth = view.getMeasuredWidth();//获取measure后的宽度
        int measuredHeight = view.getMeasuredHeight();//获取measure后的高度
        dialog.getWindow().setLayout(measuredWidth, measuredHeight);

    }

    private void initParams(Dialog dialog) {
        // This has to be called before the dialog is shown or given content. That is why
        // showBaseDialog calls initParams first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//除去dialog顶部的"title"这行字及下面的一条线
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 1.f;
        // dimAmount 0.85 darkens the screen behind the dialog heavily, while alpha 1 keeps the
        // dialog itself opaque.
        params.dimAmount = 0.85f;
        window.setAttributes(params);
        if (params != null) {
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
        }
    }

    /**
     * The dialog is shown before setContentView. The cast to FrameLayout.LayoutParams relies on
     * the content view being placed in the window's FrameLayout content parent.
     */
    private Dialog modifyNameDialog() {
        Dialog dialog = new Dialog(context);
        View nameView = LayoutInflater.from(context).inflate(R.layout.dialog_modify_name, null);
        dialog.show();
        dialog.setContentView(nameView);
        dialog.setCanceledOnTouchOutside(false);
        int limit = getResources().getDimensionPixelSize(R.dimen.d_165);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) nameView
                .getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        // For example, with the dimension at 330 px on a 1080 px screen, the box is 750 px wide
        // and 495 px tall.
        layoutParams.width = SystemTool.getScreenWidth(context) - limit;
        layoutParams.height = limit * 3 / 2;
        nameView.setLayoutParams(layoutParams);
        return dialog;
    }

    /**
     * Unlike the name dialog, this one closes on an outside touch. Its content is stored in the
     * view field for initView.
     */
    private Dialog showBaseDialog() {
        Dialog dialog = new Dialog(context);
        initParams(dialog);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_modify, null);
        dialog.show();
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        int limit = getResources().getDimensionPixelSize(R.dimen.d_165);
        // Only a fifth of the dimension is taken off the width. With 330 px on a 1080 px screen,
        // that gives 1014 px wide and 330 px tall.
        view.getLayoutParams().width = SystemTool.getScreenWidth(context) - limit / 5;
        view.getLayoutParams().height = limit;
        return dialog;
    }

    private void initView(Dialog dialog) {
        // This reads the view field rather than the dialog argument, so it wires whichever content
        // showBaseDialog inflated last.
        view.findViewById(R.id.tv_nv).setOnClickListener(clickListener);
        view.findViewById(R.id.tv_nan).setOnClickListener(clickListener);
        view.findViewById(R.id.tv_cancel).setOnClickListener(clickListener);
    }

    /**
     * Matches color names by substring, in the order shown. "darkblue" is tested before "blue"
     * because it contains "blue" and would otherwise get the blue hat. Empty or unmatched names
     * fall back to blue.
     */
    private int getHat(String capStr) {
        if (TextUtils.isEmpty(capStr))
            return R.mipmap.login_hat_icon_blue;
        if (capStr.contains("green"))
            return R.mipmap.login_hat_icon_green;
        else if (capStr.contains("darkblue"))
            return R.mipmap.login_hat_icon_darkblue;
        else if (capStr.contains("blue"))
            return R.mipmap.login_hat_icon_blue;
        else if (capStr.contains("orange"))
            return R.mipmap.login_hat_icon_orange;
        else if (capStr.contains("purple"))
            return R.mipmap.login_hat_icon_purple;
        else if (capStr.contains("red"))
            return R.mipmap.login_hat_icon_red;
        else if (capStr.contains("rose"))
            return R.mipmap.login_hat_icon_rose;
        else if (capStr.contains("yellow"))
            return R.mipmap.login_hat_icon_yellow;
        return R.mipmap.login_hat_icon_blue;
    }

    /**
     * The label changes at once, while mInfo and DataCenter change only in the success callback;
     * nothing here reverts the label if the update never succeeds.
     */
    public void updateName(final String name) {
        UpdateUserInfo updateUserInfo = new UpdateUserInfo();
        updateUserInfo.nickName = name;
        manager.update(updateUserInfo, new BusinessManager.NextCallBack() {
            @Override
            public <T> void next(T t) {
                mInfo.nickName = name;
                DataCenter.getInstance().updateUserInfo(mInfo);
            }
        }, null);
        tvName.setText(name);
    }

    /**
     * The first argument is stored as the birthday field. The second is only the text shown in the
     * age label.
     */
    public void updateAge(final String birthday, final String ageStr) {
        UpdateUserInfo updateUserInfo = new UpdateUserInfo();
        updateUserInfo.birthday = birthday;
        manager.update(updateUserInfo, new BusinessManager.NextCallBack() {
            @Override
            public <T> void next(T t) {
                mInfo.birthday = birthday;
                DataCenter.getInstance().updateUserInfo(mInfo);
            }
        }, null);
        tvAge.setText(ageStr);
    }

    /**
     * The codes "m" and "f" match the test in onCreate that turns gender into its label.
     */
    public void updateSex(final String sex, final String sexStr) {
        UpdateUserInfo updateUserInfo = new UpdateUserInfo();
        updateUserInfo.gender = sex;
        manager.update(updateUserInfo, new BusinessManager.NextCallBack() {
            @Override
            public <T> void next(T t) {
                mInfo.gender = sex;
                DataCenter.getInstance().updateUserInfo(mInfo);
            }
        }, null);
        tvSex.setText(sexStr);
    }

    public void updateHeader(final String avatar, final String avatarCap, final String imagePath) {
        UpdateUserInfo updateUserInfo = new UpdateUserInfo();
        updateUserInfo.avatar = avatar;
        updateUserInfo.avatarCap = avatarCap;
        // The callback writes into mInfo, so it expects the cached user object to exist when the
        // update returns.
        manager.update(updateUserInfo, new BusinessManager.NextCallBack() {
            @Override
            public <T> void next(T t) {
                mInfo.avatar = avatar;
                mInfo.avatarCap = avatarCap;
                DataCenter.getInstance().updateUserInfo(mInfo);
            }
        }, null);
        // Posting to the avatar view delays the work until after layout, so getWidth and getHeight
        // give real sizes for scaling the decoded local image.
        ivAvatar.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                bitmap = Bitmap.createScaledBitmap(bitmap, ivAvatar.getWidth(), ivAvatar.getHeight(), true);
                ivAvatar.setImageBitmap(bitmap);
                // The hat is set from the new cap value right away, without waiting for the server
                // update.
                ivMask.setImageResource(getHat(avatarCap));
            }
        });
    }
}
