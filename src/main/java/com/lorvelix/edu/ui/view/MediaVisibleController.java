/*
 * Media controller that shows and hides an optional bound view together with itself, and, once
 * shown, stays up until hide is called.
 */
package com.lorvelix.edu.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;

public class MediaVisibleController extends MediaController {

  private View mView;

  public MediaVisibleController(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MediaVisibleController(Context context) {
    super(context);
  }

  public void setBindView(View view) {
    this.mView = view;
  }

  @Override
  public void show(int timeout) {
    if (mView != null) {
      mView.setVisibility(VISIBLE);
    }
    // Passes MAX_VALUE instead of timeout, so any requested timeout is ignored.
    super.show(Integer.MAX_VALUE);
  }

  @Override
  public void hide() {
    if (mView != null) {
      mView.setVisibility(View.GONE);
    }
    super.hide();
  }
}
