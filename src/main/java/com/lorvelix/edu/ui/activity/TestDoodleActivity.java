/*
 * Demo screen that mirrors drawing: every stroke reported by the source paint view is replayed on
 * the target view.
 */
package com.lorvelix.edu.ui.activity;

import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.lorvelix.edu.R;
import com.lorvelix.edu.models.DoodleInfo;
import com.lorvelix.edu.ui.view.doodle.DoodlePaintView;
import com.lorvelix.edu.ui.view.doodle.PaintViewCallBack;

public class TestDoodleActivity extends BaseSettingActivity {

    private DoodlePaintView paintViewFrom;
    private DoodlePaintView paintViewTo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testdoodle);
        paintViewFrom = (DoodlePaintView) findViewById(R.id.pv_from);
        // Only the source view gets a red 40-size pen; the target view is left with its own
        // settings.
        paintViewFrom.setPaintColor(Color.RED);
        paintViewFrom.setPaintSize(40);
        paintViewTo = (DoodlePaintView) findViewById(R.id.pv_to);
        paintViewFrom.setCallBack(new PaintViewCallBack() {
            @Override
            public void onHasDraw(DoodleInfo info) {
	            // Each `DoodleInfo` the source reports is passed straight to the target, so both
	            // views show the same drawing.
	            paintViewTo.setDoodleInfo(info);
            }

            @Override
            public void onTouchDown() {

            }

        });
    }
}
