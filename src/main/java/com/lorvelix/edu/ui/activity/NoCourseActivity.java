/*
 * Shown when the user has no course. Its OK button reads the stored user info: role 0 goes to
 * StudentReadyActivity, any other role gets the teacher-not-supported toast, and either way this
 * screen finishes.
 */
package com.lorvelix.edu.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.UserInfo;

public class NoCourseActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_lesson_info);
        findViewById(R.id.button_tips_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo userInfo = DataCenter.getInstance().userInfo;
                // If no user info is stored, the button does nothing and the screen stays.
                if(userInfo != null) {
                    if (userInfo.userRole == UserInfo.STUDENT) {
                        Intent intent = new Intent(NoCourseActivity.this, StudentReadyActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(NoCourseActivity.this, "Android客户端暂不支持老师登录，请在iOS端登录", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        });

    }
}
