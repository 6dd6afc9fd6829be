/*
 * Shown when the user has a course but no class. It displays the stored nickname, and its OK
 * button sends a role-0 user to StudentReadyActivity; any other role gets the
 * teacher-not-supported toast and the screen closes.
 */
package com.lorvelix.edu.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.UserInfo;

public class NoClassActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_lesson_info3);
        TextView tv_classinfo_name = (TextView) findViewById(R.id.tv_classinfo_name);
        if(DataCenter.getInstance().userInfo != null) {
            // Left blank when no user info is stored yet.
            tv_classinfo_name.setText(DataCenter.getInstance().userInfo.nickName);
        }
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo userInfo = DataCenter.getInstance().userInfo;
                // With no stored user info the tap does nothing and the screen stays open.
                if(userInfo != null) {
                    if (userInfo.userRole == UserInfo.STUDENT) {
                        Intent intent = new Intent(NoClassActivity.this, StudentReadyActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(NoClassActivity.this,"Android客户端暂不支持老师登录，请在iOS端登录",Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        });
    }
}
