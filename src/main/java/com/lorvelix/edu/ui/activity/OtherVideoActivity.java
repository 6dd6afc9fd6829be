/*
 * Shows the current user's lesson videos in a grid. onCreate sets the layout and title, then asks
 * BusinessManager for the videos that belong to the user's jid. The callback casts the result to
 * VideosResult and switches to the UI thread before it sets the adapter and layout manager on the
 * RecyclerView.
 */
package com.lorvelix.edu.ui.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.network.result.VideosResult;
import com.lorvelix.edu.ui.adapter.VideoAdapter;
import com.lorvelix.edu.ui.view.VideosDivider;
import com.lorvelix.edu.utils.BusinessManager;

/**
 * 视频页面
 */
public class OtherVideoActivity extends BaseSettingActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_video);
        setTitle(getResources().getString(R.string.lesson_video));
        requestVideos();
    }

    private void requestVideos() {
        // Reads the jid from DataCenter's userInfo, so userInfo must be set before this screen
        // opens.
        final String jid = DataCenter.getInstance().userInfo.jid;
        BusinessManager.getInstance().getLessonVideo(jid, new BusinessManager.NextCallBack() {
            @Override
            public <T> void next(T result) {
                // next is generic, so the result is cast here. A result of any other type would
                // throw ClassCastException.
                final VideosResult videosResult = (VideosResult) result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.video_recyclerview);
                        recyclerView.setAdapter(new VideoAdapter(OtherVideoActivity.this,videosResult.videos));

                        // An empty list gets a single-column grid.
                        if(videosResult.videos.size()<=0){
                            recyclerView.setLayoutManager(new GridLayoutManager(OtherVideoActivity.this, 1));

                        }else{
                            // Nine spans per row. Positions with remainder 1 or 3 modulo 5 take
                            // three spans and the rest take one, so every group of five items
                            // fills 1+3+1+3+1 = 9 spans and forms one row. For example, position 6
                            // has remainder 1 and takes 3 spans.
                            GridLayoutManager layoutManager =new GridLayoutManager(OtherVideoActivity.this,9);
                            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    int remainder = position % 5;
                                    if (remainder == 1) {
                                        return 3;
                                    } else if (remainder == 3) {
                                        return 3;
                                    } else {
                                        return 1;
                                    }
                                }
                            });
                            recyclerView.setLayoutManager(layoutManager);
                        }
                        //设置分割线
                        recyclerView.addItemDecoration(new VideosDivider(OtherVideoActivity.this));
                    }
                });


            }
        },null);
    }
}
