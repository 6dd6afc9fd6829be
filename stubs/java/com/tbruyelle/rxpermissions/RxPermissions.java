/*
 * Stand-in for RxPermissions 0.9.x (RxJava 1), which no registry serves. It asks Android for the
 * permissions for real, through a headless fragment of the activity, and emits one Permission per
 * name once Android has answered (at once for names already granted).
 */
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.ReplaySubject;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Permission> requestEach(String... permissions) {
        List<Permission> granted = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (isGranted(permission)) {
                granted.add(new Permission(permission, true, false));
            } else {
                missing.add(permission);
            }
        }
        // Names already granted are emitted first and the asked ones after them, in the order
        // Android answers, while RxPermissions emits them in the order the names were given. This
        // stub also asks Android right here, when requestEach is called, while RxPermissions asks
        // only once the returned Observable is subscribed to.
        Observable<Permission> result = Observable.from(granted);
        if (!missing.isEmpty()) {
            result = result.concatWith(requestFragment().request(missing.toArray(new String[0])));
        }
        return result;
    }

    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).toList().map(new Func1<List<Permission>, Boolean>() {
            @Override
            public Boolean call(List<Permission> list) {
                for (Permission permission : list) {
                    if (!permission.granted) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    public Observable<Boolean> shouldShowRequestPermissionRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (!isGranted(permission) && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return Observable.just(true);
            }
        }
        return Observable.just(false);
    }

    private RequestFragment requestFragment() {
        FragmentManager manager = ((FragmentActivity) mActivity).getSupportFragmentManager();
        RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            manager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    public static class RequestFragment extends Fragment {
        private final List<ReplaySubject<Permission>> mPending = new ArrayList<>();

        Observable<Permission> request(String[] permissions) {
            ReplaySubject<Permission> subject = ReplaySubject.create();
            mPending.add(subject);
            requestPermissions(permissions, mPending.size());
            return subject;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode < 1 || requestCode > mPending.size()) {
                return;
            }
            ReplaySubject<Permission> subject = mPending.get(requestCode - 1);
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                subject.onNext(new Permission(permissions[i], granted,
                        !granted && shouldShowRequestPermissionRationale(permissions[i])));
            }
            subject.onCompleted();
        }
    }
}
