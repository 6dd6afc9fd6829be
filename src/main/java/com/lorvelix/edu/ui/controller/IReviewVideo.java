/*
 * Contract for overlays that attach their view to a root, take data, toggle visibility and follow
 * lifecycle pauses.
 */
package com.lorvelix.edu.ui.controller;

import android.view.ViewGroup;

public interface IReviewVideo<T> {
    void createView(ViewGroup root);
    IReviewVideo buildData(T data);
    void show();
    void hide();
    void release();
    void onPause();
    void onResume();
    boolean isShow();
}
