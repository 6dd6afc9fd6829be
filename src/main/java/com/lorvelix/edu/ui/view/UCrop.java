package com.lorvelix.edu.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorvelix.edu.ui.activity.LoginHeadImgActivity;

/**
 * @method name: 头像裁剪启动器
 * Builds the extras LoginHeadImgActivity reads (ucrop's extra names plus the app's own
 * "backClassName" and "nickName") and opens it. The crop screen reports to the back class itself,
 * so it is started without waiting for a result.
 */
public class UCrop {
    private static final String EXTRA_PREFIX = "com.yalantis.ucrop";

    private final Bundle mCropOptionsBundle = new Bundle();

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    private UCrop(Uri source, Uri destination) {
        mCropOptionsBundle.putParcelable(EXTRA_PREFIX + ".InputUri", source);
        mCropOptionsBundle.putParcelable(EXTRA_PREFIX + ".OutputUri", destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        mCropOptionsBundle.putFloat(EXTRA_PREFIX + ".AspectRatioX", x);
        mCropOptionsBundle.putFloat(EXTRA_PREFIX + ".AspectRatioY", y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        mCropOptionsBundle.putInt(EXTRA_PREFIX + ".MaxSizeX", width);
        mCropOptionsBundle.putInt(EXTRA_PREFIX + ".MaxSizeY", height);
        return this;
    }

    public UCrop withOptions(Options options) {
        mCropOptionsBundle.putAll(options.mOptionBundle);
        return this;
    }

    /**
     * Full class name of the activity the crop screen opens after a successful upload.
     */
    public UCrop setBackClass(String className) {
        mCropOptionsBundle.putString("backClassName", className);
        return this;
    }

    public UCrop setNickName(String nickName) {
        mCropOptionsBundle.putString("nickName", nickName);
        return this;
    }

    public void start(Activity activity) {
        Intent intent = new Intent(activity, LoginHeadImgActivity.class);
        intent.putExtras(mCropOptionsBundle);
        activity.startActivity(intent);
    }

    public static class Options {
        private final Bundle mOptionBundle = new Bundle();

        public void setImageToCropBoundsAnimDuration(int durationMillis) {
            mOptionBundle.putInt(EXTRA_PREFIX + ".ImageToCropBoundsAnimDuration", durationMillis);
        }

        public void setMaxScaleMultiplier(float maxScaleMultiplier) {
            mOptionBundle.putFloat(EXTRA_PREFIX + ".MaxScaleMultiplier", maxScaleMultiplier);
        }
    }
}
