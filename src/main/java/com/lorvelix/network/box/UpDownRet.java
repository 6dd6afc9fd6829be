/*
 * Integer result codes for an upload or download: success, cancelled, out of space, and no
 * network. The class holds constants only.
 */
package com.lorvelix.network.box;

public final class UpDownRet {
	/**
	 * 上传或者下载成功
	 */
	public static final int RET_SUCC = 0;

	/**
	 * 取消操作
	 */
	public static final int RET_CANCEL = 1;

	/**
	 * 上传时，失败的原因是: 空间不足
	 */
	public static final int RET_FAILED_WITH_NO_SPACE = 2;

	/**
	 * 上传或者下载失败，网络不可用
	 */
	public static final int RET_FAILED_WITH_NO_NETWORK = 3;
}
