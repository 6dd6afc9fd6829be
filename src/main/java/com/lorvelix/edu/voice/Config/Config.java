/*
 * Static settings for the scoring SDK setup: credentials, cloud server address, and the names of
 * the bundled asset files and a download folder.
 */
package com.lorvelix.edu.voice.Config;

public class Config {
    public static String appKey = "APP_KEY_PLACEHOLDER";
    public static String secretKey = "SECRET_KEY_PLACEHOLDER";

    public static String serverUrl = "ws://cloud.lanvatia.com:80";

    public static String provisionFilename = "aiengine.provision"; //provision文件名
    public static String vadZipFilename = "vad.zip"; //vad压缩文件名
    public static String downLoadFilename = "record"; //下载文件夹名
}
