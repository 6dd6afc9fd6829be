/*
 * Lets a listener hear each drawing move and each finished stroke's normalized points.
 */
package com.lorvelix.edu.ui.view.doodle;

import com.lorvelix.edu.models.DoodleInfo;

public interface PaintViewCallBack {
    public void onTouchDown();
    public void onHasDraw(DoodleInfo doodleInfo);
}
