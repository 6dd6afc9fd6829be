/*
 * Shows class and student details held in DataCenter. initView fills the labels from the shared
 * ClassInfo and UserInfo and loads a circular teacher avatar with Glide. For the schedule it calls
 * getClassTimeStr, which parses the class time JSON into weekday and time text. The OK button
 * sends a student to StudentReadyActivity and shows a toast for any other role; both paths finish
 * this screen. A single SpannableStringBuilder field is reused by every getClassTimeStr call.
 */
package com.lorvelix.edu.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.engine.ImageEngine;
import com.lorvelix.edu.models.ClassInfo;
import com.lorvelix.edu.models.UserInfo;
import com.lorvelix.log.CommonLogger;
import com.lorvelix.utils.SystemTool;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.Set;

public class ClassInfoActivity extends BaseActivity {

    /**
     * Shared buffer. getClassTimeStr clears it on each call, so it only ever holds the latest
     * result.
     */
    private SpannableStringBuilder builder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_lesson_info2);
        // Must exist before initView, because initView calls getClassTimeStr, which writes into
        // it.
        builder = new SpannableStringBuilder();
        initView();
        initButton();
    }

    private void initButton() {
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserInfo userInfo = DataCenter.getInstance().userInfo;
                // With no user info the click does nothing and the screen stays open.
                if (userInfo != null) {
                    // Every role other than STUDENT gets a toast saying the Android client does
                    // not yet support teacher login, and the screen closes.
                    if (userInfo.userRole == UserInfo.STUDENT) {
                        Intent intent = new Intent(ClassInfoActivity.this, StudentReadyActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(ClassInfoActivity.this, "Android客户端暂不支持老师登录，请在iOS端登录", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        });
    }



    /**
     * Gson target for the class time JSON. The field name must match the JSON key; each entry maps
     * a weekday key to an array of time strings.
     */
    class CLassTime{
        public Map<String, String[]> week_day_times;

    }

    private void initView(){

        TextView tvStuNickname = (TextView)findViewById(R.id.tv_nickname);
        TextView tvLessonClass = (TextView)findViewById(R.id.tv_lesson_level);
        TextView tvClassNum = (TextView)findViewById(R.id.tv_class_num);
        TextView tvClassTime = (TextView)findViewById(R.id.tv_class_time);
        TextView tvClassFirstTime = (TextView)findViewById(R.id.tv_first_class_time);
        TextView tvTeacherName = (TextView)findViewById(R.id.tv_teacher_name);
        ImageView ivTeacherAvatar = (ImageView)findViewById(R.id.iv_teacher_head_img);

        ClassInfo classInfo = DataCenter.getInstance().classInfo;
        if(classInfo != null){
            // The level number gets an "L" prefix, so level 3 shows as "L3".
            tvLessonClass.setText("L"+classInfo.classLevel);
            tvClassNum.setText(classInfo.className);
            tvClassTime.setText(getClassTimeStr(classInfo.classTime));
            tvClassFirstTime.setText(classInfo.startTime);
            tvTeacherName.setText(classInfo.teacherInfo.nickName);


            RequestOptions options =  RequestOptions.circleCropTransform();
            // Width and height are both 60dp converted to pixels for this device, and the image is
            // cropped to a circle.
            Glide.with(this).load(ImageEngine.getImageUrl(classInfo.teacherInfo.avatar, SystemTool.dip2px(this, 60), SystemTool.dip2px(this, 60))).
                    apply(options).into(ivTeacherAvatar);
        }

        UserInfo userInfo = DataCenter.getInstance().userInfo;
        // Filled independently of class info, so the nickname still shows when classInfo is null.
        if(userInfo != null){
            tvStuNickname.setText(userInfo.nickName);
        }
    }

    public String getClassTimeStr(String classTimeJson){
        // Null or empty input returns "" before the builder is cleared, leaving its previous
        // content untouched.
        if(TextUtils.isEmpty(classTimeJson)){
            return "";
        }

        builder.clear();

        try {
            Gson gson = new GsonBuilder().create();
            CLassTime classTime = gson.fromJson(classTimeJson, new TypeToken<CLassTime>(){}.getType());
            // If the JSON lacks week_day_times, this throws. The catch then returns the empty,
            // just-cleared builder; a failure mid-loop returns the partial text built so far.
            Set<Map.Entry<String, String[]>> entrySet = classTime.week_day_times.entrySet();

            // Days are emitted in the order Gson's map yields its entries. Each day label and each
            // time is followed by a space.
            for (Map.Entry<String, String[]> entry : entrySet) {
                String weekDay = entry.getKey();
                builder.append(getWeekDay(weekDay)+" ");
                String[] times = entry.getValue();
                if(times != null && times.length > 0){
                    for(int i=0;i<times.length; i++){
                        String timePoint = times[i];
                        if(!TextUtils.isEmpty(timePoint)){
                            // Cuts at the last colon. "08:30:00" becomes "08:30", but "08:30"
                            // becomes "08". A time with no colon throws and ends the output at
                            // that point. For example,
                            // {"week_day_times":{"1":["08:30:00","10:00:00"]}} gives "周一 08:30
                            // 10:00 ".
                            builder.append(timePoint.substring(0,timePoint.lastIndexOf(":"))+" ");
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        CommonLogger.d("getClassTimeStr","======"+builder.toString());
        return builder.toString();
    }

    /**
     * Maps keys "1" to "7" to Monday through Sunday labels. Any other key returns "", leaving only
     * the trailing space appended by the caller.
     */
    private String getWeekDay(String dayTime){
        if("1".equals(dayTime)){
            return "周一";
        }else if("2".equals(dayTime)){
            return "周二";
        }else if("3".equals(dayTime)){
            return "周三";
        }else if("4".equals(dayTime)){
            return "周四";
        }else if("5".equals(dayTime)){
            return "周五";
        }else if("6".equals(dayTime)){
            return "周六";
        }else if("7".equals(dayTime)){
            return "周日";
        }
        return "";
    }
}
