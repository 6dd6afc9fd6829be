/*
 * Unchecked base exception for the client's errors. It defines the HTTP-level codes 1001–1005 that
 * subclasses share. QDApiException maps three of these codes to messages.
 */
package com.lorvelix.exception;

import android.util.AndroidRuntimeException;

public class QDMobileException extends AndroidRuntimeException {

	public QDMobileException(String detailMessage) {
		super(detailMessage);
	}

	public QDMobileException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public final static int HTTP_ERROR_TIME_OUT = 1001;  //超时
	public final static int HTTP_ERROR_URL = 1002; 		//错误的应用地址
	public final static int HTTP_ERROR_NO_CONNECT = 1003; //请求地址不可用  
	public final static int HTTP_ERROR_UNEXPECTED_CODE = 1004; //请求状态错误 
	public final static int HTTP_ERROR_UNKNOW = 1005;  //未知错误
	

}
