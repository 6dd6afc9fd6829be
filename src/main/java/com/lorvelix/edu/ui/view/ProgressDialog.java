/*
 * Non-cancellable dialog with a progress bar and a tip text, both looked up in init from the
 * inflated layout. Callers switch between determinate progress and an indeterminate spinner, each
 * with a message.
 */
package com.lorvelix.edu.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.lorvelix.edu.R;

public class ProgressDialog extends Dialog {

  private ProgressBar mProgressBar;
  private TextView mTvTips;

  public ProgressDialog(@NonNull Context context) {
    super(context, R.style.ProcessDialog);
    init();
  }

  public ProgressDialog(@NonNull Context context, @StyleRes int themeResId) {
    super(context, themeResId);
    init();
  }

  /**
   * Called from both constructors; the two setters below use the fields it fills, so it must run
   * before them.
   */
  private void init() {
    setContentView(R.layout.pa_dialog_progress);
    mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
    mTvTips = (TextView) findViewById(R.id.tv_tip);
    mProgressBar.setIndeterminate(false);
    // Neither a back press nor an outside touch closes it, so the caller must dismiss it.
    setCancelable(false);
    setCanceledOnTouchOutside(false);
  }

  public void setProgress(int progress, String tips) {
    mProgressBar.setProgress(progress);
    mTvTips.setText(tips);
  }

  public void setIndeterminate(String word, boolean indeterminate) {
    mTvTips.setText(word);
    mProgressBar.setIndeterminate(indeterminate);
  }
}
