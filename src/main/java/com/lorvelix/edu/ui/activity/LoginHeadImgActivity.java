/*
 * Lets the user crop a picked image into an avatar, choose one of eight hat images in a pager, and
 * upload the cropped image, then opens a caller-named activity with the results. onCreate builds
 * the hat list before the pager adapter reads it, and binds the crop view before setImageData
 * configures and loads it from the extras under the com.yalantis.ucrop keys. Tapping next step
 * shows a loading view, checks write permission, crops to a PNG, and after a one-second delay
 * submits an UploadTask to JobManager. On upload completion, path, avatarName, backClz and the
 * current pager item are packed into the outgoing intent and this activity finishes. Picking a new
 * image from the gallery hands it to UCrop and finishes this instance.
 */
package com.lorvelix.edu.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.lorvelix.edu.R;
import com.lorvelix.edu.configuration.Constants;
import com.lorvelix.edu.ui.view.LoadingView;
import com.lorvelix.edu.ui.view.MViewPager;
import com.lorvelix.edu.ui.view.UCrop;
import com.lorvelix.edu.ui.view.UCropView;
import com.lorvelix.edu.utils.UploadUtil;
import com.lorvelix.log.CommonLogger;
import com.lorvelix.network.box.OnProgressUpdateListener;
import com.lorvelix.network.box.upload.UploadCallback;
import com.lorvelix.network.box.upload.UploadTask;
import com.lorvelix.pool.JobManager;
import com.tbruyelle.rxpermissions.Permission;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.model.AspectRatio;
import com.yalantis.ucrop.view.CropImageView;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.TransformImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class LoginHeadImgActivity extends PermissionActivity implements View.OnClickListener {
    /**
     * Arrow buttons that move the pager one item at a time; their enabled state tracks whether the
     * pager can move further in that direction.
     */
    private ImageView left, right;
    /**
     * Activity class resolved from the "backClassName" extra and opened on upload completion; it
     * stays null if the extra is absent or Class.forName throws.
     */
    private Class backClz;
    private FrameLayout content;
    /**
     * The eight hat views, created once and shared by the pager adapter; their order must match
     * the index mapping in getAvatarCap.
     */
    private List<ImageView> lists;
    /**
     * Created lazily on the first next-step tap and added to content; later taps only make it
     * visible again.
     */
    private LoadingView loadingView;
    /**
     * Set on each next-step tap so hideLoading can measure how long the loading view has been up.
     */
    private long startTime;
    private MViewPager pager;
    /**
     * Polls once a second by reposting itself until 6000 ms have passed since startTime, then
     * hides the loading view and shows a toast if the view is still visible and the activity is
     * not finishing. For example, a tap at t=0 gives checks at 1 to 5 s that only repost, and the
     * check at 6 s hides it.
     */
    private Runnable hideLoading = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - startTime < 6 * 1000) {
                handler.postDelayed(hideLoading, 1000);
            } else {
                if (!isFinishing() && loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(LoginHeadImgActivity.this, "请重新尝试...", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    /**
     * Path of the cropped file, set in onBitmapCropped; it is the upload source and is sent back
     * as "imagePath".
     */
    private String path;
    /**
     * Upload file name derived from path by UploadUtil; it builds the upload URL and is sent back
     * as "avatar".
     */
    private String avatarName;
    private OnProgressUpdateListener uploadProgressListener = new OnProgressUpdateListener() {
        @Override
        public void onProgressUpdate(long total, int curpos) {
            CommonLogger.d("onProgressUpdate---->" + "total:"+total+"======"+"curpos:"+curpos);
        }
    };
    /**
     * On completion, launches backClz with the upload result, the image path, the avatar name, the
     * chosen hat and the nickname passed in, then finishes with a slide animation. On error it
     * only logs, so the loading view stays until hideLoading removes it.
     */
    private UploadCallback callback = new UploadCallback() {
        @Override
        public void onUploadComplete(String url) {
            CommonLogger.d("onUploadComplete");
            Intent intent = new Intent(LoginHeadImgActivity.this,backClz);
            intent.putExtra("uploadHeadSuccess",true);
            intent.putExtra("imagePath",path);
            intent.putExtra("avatar",avatarName);
            // Reads the pager position at completion time, so a hat changed during the upload is
            // the one sent.
            intent.putExtra("avatarCap",getAvatarCap(pager.getCurrentItem()));
            intent.putExtra("nickName",getIntent().getStringExtra("nickName"));
            startActivity(intent);
            finish();
            LoginHeadImgActivity.this.overridePendingTransition(R.anim.ani_left_in, R.anim.ani_right_out);
        }

        @Override
        public void onUploadErro(String error) {
            CommonLogger.d("onUploadErro------->"+error);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_userinfo_select_head_img);
        content = (FrameLayout) findViewById(R.id.fl_content);
        // The list must exist before initViewPager, because the adapter's getCount reads it.
        lists = getImageViews();
        initViewPager();
        initListeners();
        // Must run before setImageData, since processOptions and setImageUri use
        // mGestureCropImageView.
        initiateRootViews();
        setImageData(getIntent());
    }

    private void initListeners() {
        findViewById(R.id.button_next_step).setOnClickListener(this);
        left = (ImageView) findViewById(R.id.iv_hat_left);
        left.setOnClickListener(this);
        right = (ImageView) findViewById(R.id.iv_hat_right);
        right.setOnClickListener(this);
        findViewById(R.id.button_select_again).setOnClickListener(this);
        // The pager starts at item 0, so only moving right is possible at first.
        left.setEnabled(false);
        right.setEnabled(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_next_step:
                if (loadingView == null) {
                    loadingView = new LoadingView(this);
                    content.addView(loadingView);
                    loadingView.reset();
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                }
                startTime = System.currentTimeMillis();
                // Starts the timeout poll that hides the loading view if no result arrives.
                handler.postDelayed(hideLoading, 1000);
                // Cropping starts only once WRITE_EXTERNAL_STORAGE is granted; on denial nothing
                // is cropped and the loading view is removed by hideLoading after about six
                // seconds.
                checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
                    @Override
                    public void callback() {
                        cropAndSaveImage();
                    }
                });
                break;
            case R.id.iv_hat_left:
                // pos is decremented to the target index before the buttons are updated; from item
                // 1, pos becomes 0, so right is enabled and left disabled.
                int pos = pager.getCurrentItem();
                pager.setCurrentItem(pos - 1, true);
                pos--;
                if (pos < lists.size() - 1) {
                    right.setEnabled(true);
                    if (pos == 0) {
                        left.setEnabled(false);
                    }
                } else {
                    right.setEnabled(false);
                }
                break;
            case R.id.iv_hat_right:
                // pos2 becomes the target index; from item 6 of 8, pos2 becomes 7, which equals
                // lists.size() - 1, so left is enabled and right disabled.
                int pos2 = pager.getCurrentItem();
                pager.setCurrentItem(pos2 + 1, true);
                pos2++;
                if (pos2 > 0) {
                    left.setEnabled(true);
                    if (pos2 == lists.size() - 1) {
                        right.setEnabled(false);
                    }
                } else {
                    left.setEnabled(false);
                }
                break;
            case R.id.button_select_again:
                // Opens the gallery picker after READ_EXTERNAL_STORAGE is granted; request code 1
                // is matched in onActivityResult.
                checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionCallback() {
                    @Override
                    public void callback() {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 1);
                    }
                });
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with request code 1 is handled; the chosen URI goes to initUCrop
        // and this instance then finishes.
        if(requestCode == 1 && resultCode == RESULT_OK){
            Uri uri = data.getData();
            initUCrop(uri);
            finish();
        }
    }

    private void initUCrop(Uri uri) {
        // The destination is a PNG in the external storage root, named by the current time in
        // milliseconds so repeated picks do not reuse a file.
        final String file = System.currentTimeMillis()+".png";
        final String path = Environment.getExternalStorageDirectory()+File.separator+file;
        Uri destUri = Uri.fromFile(new File(path));
        UCrop.Options options = new UCrop.Options();
        options.setMaxScaleMultiplier(5);
        options.setImageToCropBoundsAnimDuration(100);
        // One dimension is used for both sides, matching the 1:1 aspect ratio, so the requested
        // result is square.
        int maxSize = getResources().getDimensionPixelSize(R.dimen.d_197);
        UCrop.of(uri, destUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(maxSize, maxSize)
                .withOptions(options)
                .setBackClass(getIntent().getStringExtra("backClassName"))
                .setNickName(getIntent().getStringExtra("nickName"))
                .start(LoginHeadImgActivity.this);
    }

    /**
     * Runs the callback at once if the permission is already granted; otherwise requests it and
     * runs the callback only if the result reports it granted, and on denial only logs.
     */
    private void checkPermission(final String permissionStr, final PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(this, permissionStr) != PackageManager.PERMISSION_GRANTED) {
            CommonLogger.d(TAG, "check permission:" + permissionStr + " denied !");
            requestPermissionEach(new Action1<Permission>() {
                @Override
                public void call(Permission permission) {
                    if (permission.granted) {
                        CommonLogger.d(TAG, "request permission:" + permissionStr + " granted !");
                        callback.callback();
                    } else {
                        CommonLogger.d(TAG, "request permission:" + permissionStr + " denied !");
                    }
                }
            }, permissionStr);
        } else {
            CommonLogger.d(TAG, "check permission:" + permissionStr + " granted !");
            callback.callback();
        }
    }

    @NonNull
    private List<ImageView> getImageViews() {
        // Order here defines the pager indices that getAvatarCap maps to cap names.
        List<ImageView> lists = new ArrayList<>();
        lists.add(createImageView(R.mipmap.login_hat_icon_green));
        lists.add(createImageView(R.mipmap.login_hat_icon_blue));
        lists.add(createImageView(R.mipmap.login_hat_icon_darkblue));
        lists.add(createImageView(R.mipmap.login_hat_icon_orange));
        lists.add(createImageView(R.mipmap.login_hat_icon_purple));
        lists.add(createImageView(R.mipmap.login_hat_icon_red));
        lists.add(createImageView(R.mipmap.login_hat_icon_rose));
        lists.add(createImageView(R.mipmap.login_hat_icon_yellow));
        return lists;
    }

    private ImageView createImageView(int resId) {
        ImageView imageView = new ImageView(getBaseContext());
        imageView.setImageResource(resId);
        return imageView;
    }

    private void initViewPager() {
        pager = (MViewPager) findViewById(R.id.viewpager);
        // The adapter reuses the views in lists rather than creating new ones; isViewFromObject
        // can compare by identity because instantiateItem returns the exact view it added.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return lists.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                container.addView(lists.get(position));
                return lists.get(position);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // The view leaves the container but stays in lists, so it can be added again when
                // the page comes back.
                container.removeView(lists.get(position));
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dims ll_mask to 0.8 alpha while a touch is down and restores full alpha on release; the
        // event is still passed to the superclass.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                findViewById(R.id.ll_mask).setAlpha(0.8f);
                break;
            case MotionEvent.ACTION_UP:
                findViewById(R.id.ll_mask).setAlpha(1.0f);
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Both are bound in initiateRootViews; the gesture view is the crop surface used for loading,
     * configuring and cropping.
     */
    private UCropView mUCropView;
    private GestureCropImageView mGestureCropImageView;
    @Override
    protected void onStop() {
        super.onStop();
        // Cancels any running crop-view animations when the activity stops.
        if (mGestureCropImageView != null) {
            mGestureCropImageView.cancelAllAnimations();
        }
    }

    /**
     * Reads the input and output URIs from the intent, applies the crop options, resolves the back
     * class, and finishes if either URI is missing or loading the image throws.
     */
    private void setImageData(@NonNull Intent intent) {
        Uri inputUri = intent.getParcelableExtra("com.yalantis.ucrop.InputUri");
        Uri outputUri = intent.getParcelableExtra("com.yalantis.ucrop.OutputUri");
        processOptions(intent);

        String backClassName = intent.getStringExtra("backClassName");
        if (backClassName != null){
            try {
                backClz = Class.forName(backClassName);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        if (inputUri != null && outputUri != null) {
            try {
                mGestureCropImageView.setImageUri(inputUri, outputUri);
            } catch (Exception e) {
                finish();
            }
        } else {
            finish();
        }
    }

    private void processOptions(@NonNull Intent intent) {
        // Defaults if the extras are absent: max bitmap size 0, scale multiplier 10, wrap
        // animation 500 ms.
        mGestureCropImageView.setMaxBitmapSize(intent.getIntExtra("com.yalantis.ucrop.MaxBitmapSize", 0));

        mGestureCropImageView.setMaxScaleMultiplier(intent.getFloatExtra("com.yalantis.ucrop.MaxScaleMultiplier", 10));
        mGestureCropImageView.setImageToWrapCropBoundsAnimDuration(intent.getIntExtra("com.yalantis.ucrop.ImageToCropBoundsAnimDuration", 500));

        float aspectRatioX = intent.getFloatExtra("com.yalantis.ucrop.AspectRatioX", 0);
        float aspectRatioY = intent.getFloatExtra("com.yalantis.ucrop.AspectRatioY", 0);


        int aspectRationSelectedByDefault = intent.getIntExtra("com.yalantis.ucrop.AspectRatioSelectedByDefault", 0);
        ArrayList<AspectRatio> aspectRatioList = intent.getParcelableArrayListExtra("com.yalantis.ucrop.AspectRatioOptions");

        // Explicit X and Y ratios win when both are positive, for example 1 and 1 give 1.0;
        // otherwise the default-selected entry from the options list is used if its index is in
        // range, and otherwise the source image's own ratio.
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            mGestureCropImageView.setTargetAspectRatio(aspectRatioX / aspectRatioY);
        } else if (aspectRatioList != null && aspectRationSelectedByDefault < aspectRatioList.size()) {
            mGestureCropImageView.setTargetAspectRatio(
                    aspectRatioList.get(aspectRationSelectedByDefault).getAspectRatioX() /
                            aspectRatioList.get(aspectRationSelectedByDefault).getAspectRatioY());
        } else {
            mGestureCropImageView.setTargetAspectRatio(CropImageView.SOURCE_IMAGE_ASPECT_RATIO);
        }

        // Result bitmap max size settings
        int maxSizeX = intent.getIntExtra("com.yalantis.ucrop.MaxSizeX", 0);
        int maxSizeY = intent.getIntExtra("com.yalantis.ucrop.MaxSizeY", 0);

        // The result size limit is applied only when both sides are positive; otherwise the view
        // keeps its own setting.
        if (maxSizeX > 0 && maxSizeY > 0) {
            mGestureCropImageView.setMaxResultImageSizeX(maxSizeX);
            mGestureCropImageView.setMaxResultImageSizeY(maxSizeY);
        }
    }

    private void initiateRootViews() {
        mUCropView = (UCropView) findViewById(R.id.ucrop);
        mGestureCropImageView = mUCropView.getCropImageView();
        mGestureCropImageView.setScaleEnabled(true);
        mGestureCropImageView.setTransformImageListener(mImageListener);
    }

    /**
     * Fades the crop view to full opacity over 300 ms once the image loads, and finishes the
     * activity if loading fails; rotation and scale updates are ignored.
     */
    private TransformImageView.TransformImageListener mImageListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onLoadComplete() {
            mUCropView.animate().alpha(1).setDuration(300).setInterpolator(new AccelerateInterpolator());
        }

        @Override
        public void onLoadFailure(@NonNull Exception e) {
            finish();
        }

        @Override
        public void onRotate(float currentAngle) {
        }

        @Override
        public void onScale(float currentScale) {
        }
    };

    protected void cropAndSaveImage() {
        // Crops the current view region and saves it as a PNG with a quality value of 90; the
        // result URI arrives in onBitmapCropped.
        mGestureCropImageView.cropAndSaveImage(Bitmap.CompressFormat.PNG, 90, new BitmapCropCallback() {
            @Override
            public void onBitmapCropped(@NonNull Uri resultUri, int offsetX, int offsetY) {
                path = resultUri.getPath();
                // The upload is built and submitted one second after the crop callback, on the
                // handler; any exception while building the task is printed and no upload starts.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            avatarName = UploadUtil.getUploadFileName(path);
                            UploadTask task = new UploadTask(path,
                                    UploadUtil.getUploadUrlWithFilename(avatarName),
                                    UploadTask.AccessType.PUBLIC,
                                    UploadTask.FileType.AVATAR,
                                    null,
                                    Constants.getCommonPublicHeaders());
                            // The progress listener only logs, and the callback drives navigation
                            // on completion.
                            task.setProgressListener(uploadProgressListener);
                            task.setUpLoadCallback(callback);
                            JobManager.getInstance().submitRunnable(task);
                        } catch (Exception e ){
                            e.printStackTrace();
                        }
                    }
                },1000);
            }

            @Override
            public void onCropFailure(@NonNull Throwable t) {
                // A failed crop ends the activity.
                finish();
            }
        });
    }

    /**
     * Deferred action run by checkPermission once the permission is granted.
     */
    private interface PermissionCallback {
        void callback();
    }

    /**
     * Maps a pager index to its cap name in the same order as getImageViews; any index outside 0
     * to 7 yields an empty string.
     */
    private String getAvatarCap(int index){
        String result = "";
        switch (index){
            case 0:
                result = "hat_green";
                break;
            case 1:
                result = "hat_blue";
                break;
            case 2:
                result = "hat_darkblue";
                break;
            case 3:
                result =  "hat_orange";
                break;
            case 4:
                result =  "hat_purple";
                break;
            case 5:
                result =  "hat_red";
                break;
            case 6:
                result =  "hat_rose";
                break;
            case 7:
                result =  "hat_yellow";
                break;
            default:
                break;

        }
        return result;
    }
}
