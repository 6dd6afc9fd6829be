/*
 * Builds full-screen tip dialogs from one of two layouts and configures them through chained
 * setters. A factory creates the TipsDialog, and init makes its window full screen, inflates the
 * layout and wires the close icon to dismiss the dialog. The caller then sets the text and
 * listeners and calls show or showAndHideAfterSeconds. Both show paths skip showing when the
 * owning Activity is finishing or destroyed.
 */
package com.lorvelix.edu.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorvelix.edu.R;

public class TipsDialogUtil {

    public static TipsDialog createBaseDialog(Context context) {
        TipsDialog dialog = new TipsDialog(context);
        dialog.init(context, R.layout.login_dialog_tips_base);
        return dialog;
    }

    public static TipsDialog createDialogWithBtn(Context context) {
        TipsDialog dialog = new TipsDialog(context);
        dialog.init(context, R.layout.login_dialog_tips_with_btn);
        return dialog;
    }

    public static class TipsDialog extends Dialog {
        Context mContext;
        private View mContentView;

        /**
         * The context is kept to check the Activity state in show, so it must be an Activity,
         * otherwise the casts there throw ClassCastException.
         */
        private TipsDialog(@NonNull Context context) {
            super(context, R.style.full_screen_dialog);
            this.mContext = context;
        }

        /**
         * Valid only after init, because mContentView is null before then. The layout must contain
         * R.id.content.
         */
        public TipsDialog setContent(CharSequence content) {
            ((TextView)mContentView.findViewById(R.id.content)).setText(content);
            return this;
        }

        /**
         * The button is optional: if the layout has no R.id.button_tips_ok, the call does nothing.
         * The wrapper dismisses the dialog first and then calls listener, which may be null.
         */
        public TipsDialog setOnClickListener(final View.OnClickListener listener) {
            Button button = mContentView.findViewById(R.id.button_tips_ok);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (listener != null) {
                            listener.onClick(v);
                        }
                    }
                });
            }
            return this;
        }

        /**
         * Replaces the dismiss-only handler that init put on the close icon. The new handler still
         * dismisses the dialog before calling listener.
         */
        public TipsDialog setOnCloseClickListener(final View.OnClickListener listener) {
            ImageView imageView = mContentView.findViewById(R.id.tips_close);
            if (imageView != null) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (listener != null) {
                            listener.onClick(v);
                        }
                    }
                });
            }
            return this;
        }

        /**
         * The factories call this right after construction. Full-screen setup comes first because
         * requestWindowFeature must come before setContentView. The layout must contain
         * R.id.tips_close, otherwise findViewById returns null and the call throws.
         */
        private void init(Context context, int resId) {
            ScreenUtil.setFullScreen(this);
            mContentView = LayoutInflater.from(context).inflate(resId, null);
            setContentView(mContentView);
            // Stretches the window over the whole screen on both axes.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            findViewById(R.id.tips_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        @Override
        public void show() {
            // Showing a dialog for a finishing or destroyed Activity fails with a window token
            // error, so those cases return silently.
            if (((Activity)mContext).isFinishing() || ((Activity) mContext).isDestroyed()) {
                return;
            }
            super.show();
        }

        public void showAndHideAfterSeconds() {
            if (((Activity)mContext).isFinishing() || ((Activity) mContext).isDestroyed()) {
                return;
            }
            super.show();
            // The Handler is bound to the calling thread's Looper, so this method must be called
            // on a looper thread such as the UI thread. The dialog is dismissed after 3 s, unless
            // its activity is destroyed by then and has taken the dialog's window with it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (((Activity) mContext).isDestroyed()) return;
                    dismiss();
                }
            }, 3000);
        }
    }
}
