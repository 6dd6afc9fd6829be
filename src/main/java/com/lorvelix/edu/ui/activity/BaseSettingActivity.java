/*
 * Base for settings screens: setTitle fills the tv_title view, and both the back(View) handler and
 * the system back key finish the screen with a left-in, right-out slide.
 */
package com.lorvelix.edu.ui.activity;

import android.view.View;
import android.widget.TextView;

import com.lorvelix.edu.R;

/**
 * 设置页基类
 */
public class BaseSettingActivity extends PermissionActivity {

    protected void setTitle(String str) {
        TextView title = findViewById(R.id.tv_title);
        title.setText(str);
    }

    public void back(View view) {
        finish();
        overridePendingTransition(R.anim.ani_left_in, R.anim.ani_right_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.ani_left_in, R.anim.ani_right_out);
    }
}
