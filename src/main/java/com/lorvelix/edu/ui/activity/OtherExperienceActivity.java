/*
 * Screen with three experience buttons that hand a lesson's review video, a test item or a live
 * sample URL to the adapter. onCreate sets up the right-hand content controller and adapter, then
 * initData asks StudentLessonPresenter for ExperienceLesson data. The presenter calls back
 * getLessonData, which stores the lesson and only then attaches the click handlers, so the buttons
 * do nothing until data arrives. onClick picks an item from the stored lesson and passes one of
 * its URLs to the adapter.
 */
package com.lorvelix.edu.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.lorvelix.edu.R;
import com.lorvelix.edu.models.ExperienceLesson;
import com.lorvelix.edu.models.WareInfo;
import com.lorvelix.edu.presenter.ILessonVIew;
import com.lorvelix.edu.presenter.StudentLessonPresenter;
import com.lorvelix.edu.repository.impl.ExperienceLessonImpl;
import com.lorvelix.edu.subscriber.SimpleSubscriber;
import com.lorvelix.edu.ui.adapter.StudentReadyAdapter;
import com.lorvelix.edu.ui.controller.RightContentController;

import java.util.List;
import java.util.Random;

public class OtherExperienceActivity extends BaseSettingActivity implements RightContentController.IRightContentView, ILessonVIew, View.OnClickListener {

    private ViewGroup mRightContainer;
    private RightContentController mRightContentController;

    private StudentReadyAdapter adapter;
    private StudentLessonPresenter lessonPresenter;
    private ExperienceLesson experienceLesson;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_experience);
        setTitle("体验中心");

        mRightContainer = (ViewGroup) findViewById(R.id.right_content);

        mRightContentController = new RightContentController(mRightContainer, this);
        adapter = new StudentReadyAdapter(this);

        initData();

    }

    public void initData() {
        lessonPresenter = new StudentLessonPresenter(this);
        SimpleSubscriber request = lessonPresenter.getLessonData(ExperienceLessonImpl.class);
        // The experience view is set up at once, without waiting for the lesson request to finish.
        mRightContentController.initExperienceView();

        addSubscription(request);
    }

    @Override
    public void getLessonData(Object obj) {
        // obj is cast without a check, so any type other than ExperienceLesson throws
        // ClassCastException here.
        experienceLesson = (ExperienceLesson) obj;
        findViewById(R.id.btn_enjoy_exp).setOnClickListener(this);
        findViewById(R.id.btn_enjoy_test).setOnClickListener(this);
        findViewById(R.id.btn_enjoy_video).setOnClickListener(this);

    }

    @Override
    public void refreshData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_enjoy_exp:
                if (experienceLesson != null) {
                    List<WareInfo> warelist = experienceLesson.wareList;
                    // Picks a random entry; nextInt(size) throws when wareList is empty, so the
                    // list must hold at least one item.
                    WareInfo info = warelist.get(new Random().nextInt(warelist.size()));
                    if (info != null) {
                        adapter.videoUrl(info.downloadUrlReview);
                    }
                }
                break;

            case R.id.btn_enjoy_test:
                if (experienceLesson != null) {
                    List<WareInfo> warmList = experienceLesson.warmList;
                    // Always the first warm-up item; an empty warmList throws
                    // IndexOutOfBoundsException.
                    WareInfo info = warmList.get(0);
                    if (info != null) {
                        // The download URL and RC4 secret are passed as one string, joined with
                        // "&&&" between them.
                        adapter.reviewUrl(info.downloadUrl + "&&&" + info.rc4Secret);

                    }
                }
                break;

            case R.id.btn_enjoy_video:
                if (experienceLesson != null) {
                    List<WareInfo> warelist = experienceLesson.wareList;
                    WareInfo info = warelist.get(new Random().nextInt(warelist.size()));
                    // Same random choice from wareList as the first button, but passes
                    // experienceUrl to liveUrl.
                    adapter.liveUrl(info.experienceUrl);
                }
                break;

        }
    }

    @Override
    public void makeLive(boolean isReady) {

    }
}
