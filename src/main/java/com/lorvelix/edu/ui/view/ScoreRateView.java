/*
 * Frame that draws an image layer whose width is a fraction of its own width, set from a 0 to 100
 * score, like a filled bar. The layer comes from the processRes attribute or from setProcessRes.
 * setScore stores the fraction and requests a layout, and onMeasure applies it.
 */
package com.lorvelix.edu.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvelix.edu.R;

public class ScoreRateView extends FrameLayout {

  private int processRes;
  private float ratio;
  private ImageView iv;

  public ScoreRateView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ScoreRateView);
    // -1 means the attribute is absent, and then no layer exists until setProcessRes is called.
    processRes = typedArray.getResourceId(R.styleable.ScoreRateView_processRes, -1);
    if (processRes != -1) {
      addLayerView(processRes);
    }
  }

  private void addLayerView(int processRes) {
    iv = new ImageView(getContext());
    iv.setImageResource(processRes);
    // MATRIX draws the image unscaled, so narrowing the layer clips it instead of shrinking it.
    iv.setScaleType(ImageView.ScaleType.MATRIX);
    addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  public void setProcessRes(int processRes) {
    if (iv == null) {
      addLayerView(processRes);
    } else {
      iv.setImageResource(processRes);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    if (iv != null) {
      ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
      // Example: width 300 and score 40 give 120 pixels. Before any setScore, ratio is 0, so the
      // layer has zero width.
      layoutParams.width = (int) (width * ratio);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public void setScore(int score) {
    this.ratio = (score * 1.0F) / 100;
    if (ratio > 1) {
      ratio = 1;
    }
    if (iv != null) {
      iv.requestLayout();
    }
  }
}
