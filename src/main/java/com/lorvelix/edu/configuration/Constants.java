/*
 * Holds the storage folder names, builds resource and download addresses by plain string
 * concatenation, and assembles the common request headers sent after login.
 */
package com.lorvelix.edu.configuration;

import android.os.Build;

import androidx.collection.ArrayMap;

import com.lorvelix.utils.ContextUtils;
import com.lorvelix.utils.SystemTool;

public class Constants {

    /**
     * 存储
     */
    public static final String PA_ROOT_DIRECTORY_PATH = "StarEnglish";// 主体文件夹
    public static final String AUDIO_DIRECTORY_PATH = "AudioRecord";// 音频文件存储路径
    public static final String VIDEO_DIRECTORY_PATH = "VideoRecord";// 视频文件存储路径
    public static final String WARE_DIRECTORY_PATH = "WareDownload";// 课件资源文件存储路径
    public static final String WARE_TEMP_DIRECTORY_PATH = ".temp";// 课件临时文件存储路径
    public static final String WARE_RESOURCE_DIRECTORY_PATH = ".res";// 课件资源存储路径
    public static final String STUDENT_ONLINE_TIME_CACHE = "student_online_time_cache"; // 登录用户上课上线时间

    /**
     * The given name is appended as it is, with no encoding.
     */
    public static String getReviewResourceUrl(String res) {
        return "http://static-assets.example/educate/" + res;
    }

    public static String getDownLoadUrl() {
        return "https://edu-api.example/api/storage/downloads/";
    }

    /**
     * 获取登录后公共的headers
     */
    public static ArrayMap<String, String> getCommonPublicHeaders(){
        // A new map is built on each call, so callers may add to it; it carries platform, device
        // model, OS release, app version name and a local device id.
        ArrayMap<String, String> headers = new ArrayMap<>();
        headers.put("X-Qudian-Platform", "android");
        headers.put("X-Qudian-Devicename", Build.MODEL);
        headers.put("X-Qudian-Osversion", Build.VERSION.RELEASE);
        headers.put("X-Qudian-Appver", ContextUtils.getVersionName(ContextUtils.getContext()));
        // The same local device id fills both the device id and the uuid headers.
        headers.put("X-Qudian-Deviceid", SystemTool.getPhoneIMEILocal());
        headers.put("X-Qudian-Uuid", SystemTool.getPhoneIMEILocal());
        return headers;
    }

}
