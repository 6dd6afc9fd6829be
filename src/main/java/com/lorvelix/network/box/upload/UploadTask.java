/*
 * Uploads one local file in two requests. The constructor tags the request URL with file_type. run
 * calls getUploadUrl, which checks the file, picks a content type, and sends a Base64 checksum and
 * a Base64 JSON ACL to the request URL. From the JSON reply it reads the upload URL and the
 * headers to send. upload then PUTs the file to that URL with those headers while a network
 * interceptor reports progress. Every outcome goes to the UploadCallback when one is set; with
 * none set, results are not delivered anywhere.
 */
package com.lorvelix.network.box.upload;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.lorvelix.exception.QDApiException;
import com.lorvelix.log.CommonLogger;
import com.lorvelix.network.box.OnProgressUpdateListener;
import com.lorvelix.network.box.ProgressRequestBody;
import com.lorvelix.network.box.Task;
import com.lorvelix.network.http.RESTUtility;
import com.lorvelix.utils.Base64Utils;
import com.lorvelix.utils.DigestUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask extends Task implements Runnable {
    /**
     * Request URL for the upload slot; the constructor appends file_type to it.
     */
    public String mUploadRequestUrl;
    public String mUploadFilePath;
    private String mContentType;
    /**
     * Values copied from the reply's "headers" object and sent again as headers on the PUT.
     */
    private String mContentMD5;
    private String mMetaOwner;
    private String mMetaType;
    private String mMetaAcl;
    /**
     * Target URL of the PUT, taken from upload_url; the completion URL is derived from it.
     */
    private String mUploadLocation;
    private OnProgressUpdateListener mOnProgressListener;
    private UploadCallback callback;
    private final static String TAG = "UploadTask";
    /**
     * These defaults are always replaced by the constructor arguments.
     */
    private AccessType mAccessType = AccessType.PUBLIC;
    private FileType mFileType = FileType.AVATAR;
    private String mDownLoadUrl;
    /**
     * List placed under "jids" in the ACL when the access type is not PUBLIC.
     */
    private List<String> mJids;
    private ArrayMap<String, String> mCommonHeaders;

    public UploadTask(String filePath, String uploadRequestUrl, AccessType accessType, FileType fileType, List<String> jids, ArrayMap<String, String> commonHeaders) {
        mUploadFilePath = filePath;
        mUploadRequestUrl = uploadRequestUrl;
        mAccessType = accessType;
        mFileType = fileType;
        mJids = jids;
        mCommonHeaders = commonHeaders;

        // Chooses the separator by whether a '?' already exists: "/up" becomes
        // "/up?file_type=avatar", and "/up?a=1" becomes "/up?a=1&file_type=avatar".
        StringBuilder builder = new StringBuilder(mUploadRequestUrl);
        int index = builder.indexOf("?");
        if (index >= 0) {
            builder.append("&");
        } else {
            builder.append("?");
        }

        String typeName ;
        // AVATAR and COURSE give their lowercase names; any other FileType gives moment.
        typeName = (mFileType == FileType.AVATAR) ? "avatar"
                : (mFileType == FileType.COURSE) ? "course"
                : "moment";
        mUploadRequestUrl = builder.append("file_type=").append(typeName).toString();
    }

    public void setProgressListener(OnProgressUpdateListener uploadProgressListener) {
        mOnProgressListener = uploadProgressListener;
    }

    public void setUpLoadCallback(UploadCallback uploadCallback) {
        callback = uploadCallback;
    }

    @Override
    public void run() {
        CommonLogger.d(TAG, "mUploadFilePath >>> " + mUploadFilePath);
        getUploadUrl();
    }

    /**
     * First asks the server where to upload, sending the checksum, content type and ACL, then PUTs
     * the file there. Every failure, a missing file, a failed checksum, a network, JSON or non-2xx
     * failure, is reported through the callback.
     */
    public void getUploadUrl() {
        //文件不存在
        if (!new File(mUploadFilePath).exists()) {
            if (callback != null) {
                callback.onUploadErro("你选择上传的文件不存在");
            }
            return;
        }
        //获取content-type
        mContentType = "application/octet-stream";
        // The suffix checks are case-sensitive and never overlap, so at most one matches. A name
        // such as photo.JPG, or one with no listed suffix, stays application/octet-stream.
        if (mUploadFilePath.endsWith(".mp4")) {
            mContentType = "video/mp4";
        }
        if (mUploadFilePath.endsWith(".png")) {
            mContentType = "image/png";
        }
        if (mUploadFilePath.endsWith(".jpg")) {
            mContentType = "image/jpeg";
        }
        if (mUploadFilePath.endsWith(".gif")) {
            mContentType = "image/gif";
        }
        if (mUploadFilePath.endsWith(".webp")) {
            mContentType = "image/webp";
        }
        if (mUploadFilePath.endsWith(".mp3")) {
            mContentType = "audio/mp3";
        }
        if (mUploadFilePath.endsWith(".wav")) {
            mContentType = "audio/wav";
        }
        //获取文件checkSum
        byte[] digestContent = DigestUtils.digestBytes(mUploadFilePath);
        // A null digest and an empty Base64 result both end the task with an error before any
        // request is sent.
        String checkSum = null;
        if (digestContent != null) {
            checkSum = Base64Utils.encode(digestContent);
        }
        if (TextUtils.isEmpty(checkSum)) {
            if (callback != null) {
                callback.onUploadErro("你选择上传的文件checksum生成失败");
            }
            return;
        }
        // This client carries no common headers; mCommonHeaders are passed to setSignHeaders for
        // this one request instead.
        OkHttpClient mHttpClient = RESTUtility.getOkHttpClientBuilder(-1L, null).build();
        // No body is set, so OkHttp sends this as a GET; the ACL header carries the Base64 JSON
        // from getACL.
        Request.Builder builder = new Request.Builder().url(mUploadRequestUrl).addHeader("X-Qudian-Checksum", checkSum).addHeader("Content-Type", mContentType).addHeader("X-Qudian-Acl",
                getACL());
        Request request = builder.build();
        try {
            Call call = mHttpClient.newCall(RESTUtility.setSignHeaders(request, mCommonHeaders, "YOUR_SIGNATURE_KEY"));
            Response response = call.execute();
            if (response.isSuccessful()) {
                JSONObject object;
                try {
                    // The reply must be a JSON object; optString returns "" for a missing
                    // upload_url or down_url.
                    object = new JSONObject(response.body().string());
                    mUploadLocation = object.optString("upload_url");
                    mDownLoadUrl = object.optString("down_url");
                    // A response without a "headers" object is reported as an error.
                    JSONObject mJSONObject = object.getJSONObject("headers");
                    // The server's Content-Type replaces the suffix-based guess, and it is the
                    // value the PUT sends.
                    mContentType = mJSONObject.optString("Content-Type");
                    mContentMD5 = mJSONObject.optString("Content-MD5");
                    mMetaOwner = mJSONObject.optString("X-OSS-Meta-Owner");
                    mMetaType = mJSONObject.optString("X-OSS-Meta-Type");
                    mMetaAcl = mJSONObject.optString("X-OSS-Meta-Acl");
                    // An empty upload_url skips the upload and is reported as an error.
                    if (!TextUtils.isEmpty(mUploadLocation)) {
                        upload();
                    } else if (callback != null) {
                        callback.onUploadErro("获取上传地址失败");
                    }
                    CommonLogger.d(TAG, "upload_url--->" + mUploadLocation + "   mcontent-type--->" + mContentType + "  content-MD5--->" + mContentMD5);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onUploadErro(e.toString());
                    }
                }

            } else if (callback != null) {
                // A non-2xx reply becomes a message built by QDApiException from the status code
                // and reason phrase.
                callback.onUploadErro(QDApiException.getErrMsgByErrCode(response.code(), response.message()));
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onUploadErro(e.toString());
            }
        }
    }

    private void upload() {
        File file = new File(mUploadFilePath);
        OkHttpClient.Builder builder = RESTUtility.getOkHttpClientBuilder(true, false, -1L, null);
        // The network interceptor wraps the outgoing body so that mOnProgressListener sees bytes
        // as they are written; requests without a body pass through unchanged.
        builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                if (originalRequest.body() == null) {
                    return chain.proceed(originalRequest);
                }
                Request progressRequest = originalRequest.newBuilder().method(originalRequest.method(), new ProgressRequestBody(originalRequest.body(), mOnProgressListener)).build();
                return chain.proceed(progressRequest);
            }
        });
        OkHttpClient mHttpClient = builder.build();
        RequestBody mRequestBody = ProgressRequestBody.create(MediaType.parse(""), file);
        // Each header repeats a value read from the reply's "headers" object; keys missing there
        // are sent as empty strings.
        Request.Builder mBuilder = new Request.Builder().url(mUploadLocation).addHeader("Content-Type", mContentType).addHeader("Content-MD5", mContentMD5)
                .addHeader("X-OSS-Meta-Owner", mMetaOwner).addHeader("X-OSS-Meta-Type", mMetaType).addHeader("X-OSS-Meta-Acl", mMetaAcl).put(mRequestBody);
        Request mRequest = mBuilder.build();
        Call mCall = mHttpClient.newCall(mRequest);
        try {
            Response response = mCall.execute();
            if (response.isSuccessful()) {
                if (callback != null) {
                    // The completion URL is the upload URL cut at its last '?': "/b/a.png?sig=1"
                    // gives "/b/a.png". With no '?', or a '?' at index 0, the whole URL is kept.
                    int queryIndex = mUploadLocation.lastIndexOf("?");
                    String downLoadUrl = mUploadLocation;
                    if (queryIndex > 0) {
                        downLoadUrl = mUploadLocation.substring(0, queryIndex);
                    }
                    callback.onUploadComplete(downLoadUrl);
                }
            } else {
                if (callback != null) {
                    callback.onUploadErro(QDApiException.getErrMsgByErrCode(response.code(), response.message()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onUploadErro(e.toString());
            }
        }
    }

    /**
     * Builds {"allow":"all"} for PUBLIC, or {"allow":"private","jids":[...]} otherwise, and
     * returns it Base64-encoded for the ACL header. A JSONException leaves whatever was already
     * put into the object.
     */
    private String getACL() {
        JSONObject aclJson = new JSONObject();
        try {
            if (mAccessType == AccessType.PUBLIC) {
                aclJson.put("allow", "all");
            } else {
                aclJson.put("allow", "private");
                JSONArray jsonArray = new JSONArray(mJids);
                aclJson.put("jids", jsonArray);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String aclStr = aclJson.toString();
        CommonLogger.d(TAG, "acl, String to base64:" + aclStr);
        return Base64Utils.encodeString(aclStr);
    }

    /**
     * PUBLIC yields an ACL open to all; PRIVATE limits it to the jids list.
     */
    public enum AccessType {
        PUBLIC, PRIVATE;
    }

    /**
     * Selects the file_type query value that the constructor appends.
     */
    public enum FileType {
        AVATAR, COURSE, AUDIO;
    }
}
