/*
 * Derives upload file names and URLs from a local path and the current user's jid.
 */
package com.lorvelix.edu.utils;

import android.text.TextUtils;

import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.utils.DigestUtils;

public class UploadUtil {

    public static String UPLOAD_PATH = "api/storage/uploads/";

    public static String getUploadFileName(String path) throws Exception {
        if (TextUtils.isEmpty(path))
            throw new IllegalArgumentException("path shoud not be empty");
        // The extension runs from the last dot to the end, dot included: "/x/photo.jpg" gives
        // ".jpg". The name is jid, an underscore, the MD5 of the whole path, then the extension;
        // DataCenter must already hold userInfo.
        int p = path.lastIndexOf(".");
        String ext = "";
        if (p >= 0) {
            ext = path.substring(p);
        }
        String jid = DataCenter.getInstance().userInfo.jid;
        return jid+"_"+ DigestUtils.md5String(path)+ext;
    }

    public static String getUploadUrl(String path) throws Exception {
        String filename = getUploadFileName(path);
        return "https://upload.example/" + UPLOAD_PATH+filename;
    }

    public static String getUploadUrlWithFilename(String filename) {
        return "https://upload.example/" + UPLOAD_PATH + filename;
    }

}
