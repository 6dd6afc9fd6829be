package com.lorvelix.edu.models;

/**
 * Text and links for one share action; every field starts as null.
 */
public class ShareData {
    // 分享标题
    public String shareTitle;
    // 分享说明
    public String shareDesc;
    // 分享跳转的链接地址
    public String shareLink;
    // 分享的图片 URL 地址
    public String shareImg;
}
