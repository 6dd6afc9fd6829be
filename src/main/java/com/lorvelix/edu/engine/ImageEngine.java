/*
 * Builds image addresses by appending the given string to a fixed media host; the second form adds
 * a resize query with the width and height.
 */
package com.lorvelix.edu.engine;

public class ImageEngine {

    public static final String FILE_TYPE_AVATAR = "avatar";
    private static final String TAG = "ImageEngine";

    public static String getImageUrl(String md5) {
        return "http://media-bucket.example/" + md5;
    }

    public static String getImageUrl(String md5, int width, int height) {
        return "http://media-bucket.example/" + md5 +
                "?x-oss-process=image/resize,w_" + width + ",h_" + height;
    }
}
