/*
 * Base activity that gives subclasses RxPermissions helpers. Each helper creates the shared
 * RxPermissions instance on first use. Requests can report each permission separately or give one
 * combined Boolean, and isGranted checks grants without prompting.
 */
package com.lorvelix.edu.ui.activity;

import com.tbruyelle.rxpermissions.Permission;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.functions.Action1;

public class PermissionActivity extends BaseActivity {
    private RxPermissions mRxPermissions;

    /**
     * call receives one Permission for each requested name.
     */
    public void requestPermissionEach(Action1<Permission> call, String... permissions) {
        if(this.mRxPermissions == null) {
            this.mRxPermissions = new RxPermissions(this);
        }

        this.mRxPermissions.requestEach(permissions).subscribe(call);
    }

    /**
     * call receives a single Boolean that covers all the names together.
     */
    public void requestPermissionUnify(Action1<Boolean> call, String... permissions) {
        if(this.mRxPermissions == null) {
            this.mRxPermissions = new RxPermissions(this);
        }

        this.mRxPermissions.request(permissions).subscribe(call);
    }

    /**
     * Reports through call whether a rationale should be shown for the given permissions.
     */
    public void isPermissionRationale(Action1<Boolean> call, String... permissions) {
        if(this.mRxPermissions == null) {
            this.mRxPermissions = new RxPermissions(this);
        }

        this.mRxPermissions.shouldShowRequestPermissionRationale(this, permissions).subscribe(call);
    }

    public boolean isGranted(String... permissions) {
        if(this.mRxPermissions == null) {
            this.mRxPermissions = new RxPermissions(this);
        }

        // A null array returns false, while an empty array skips the loop and returns true. The
        // first permission not granted returns false at once.
        if(permissions != null) {
            for(int i = 0; i < permissions.length; ++i) {
                String permission = permissions[i];
                if(!this.mRxPermissions.isGranted(permission)) {
                    return false;
                }
            }
            return true;
        }else {
            return false;
        }

    }
}
