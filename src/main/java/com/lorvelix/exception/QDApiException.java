/*
 * Carries an API error code alongside its message, and converts server error codes into
 * user-facing Chinese text. The class is unchecked because it extends QDMobileException, which is
 * an AndroidRuntimeException. getErrMsgByErrCode is static and needs no instance. It also resolves
 * three of the HTTP codes inherited from QDMobileException. Code 40199 tells it to pass the
 * server's own message through unchanged.
 */
package com.lorvelix.exception;

import com.lorvelix.log.CommonLogger;

public class QDApiException extends QDMobileException{
	private static final String TAG = "QDApiException";
	
	/**
	 * Set only by the two-argument constructor. The message-only constructor leaves this null.
	 */
	public String mErrMessage;
	
	/**
	 * Left at 0 by the message-only constructor. getErrMsgByErrCode sends 0 to its generic default
	 * message.
	 */
	public int mErrorCode;
	
	public QDApiException(int code, String message){
		super(message);
		this.mErrorCode = code;
		this.mErrMessage = message;
	}
	
	public QDApiException(String message){
		super(message);
	}
	
	private static final int _40001_PARAM_INVALD = 40001;//参数无效
	private static final int _40002_PARAM_WITH_SENSITIVE_WORDS = 40002;
	private static final int _40101_AUTH_FAILURE = 40101;//验证失败
	private static final int _40102_INVALD_USERNAME_OR_PWD = 40102;//用户名或密码错误!
	private static final int _40103_DATA_IS_EXISTS = 40103;//数据已经存在！
	/**
	 * Server code meaning "show the message the server sent", rather than a local translation.
	 */
	private static final int _40199_USE_SERVER_ERROR_MESSAGE =40199;
	
	private static final int _40301_INTERNAL_VALID_FAILURE = 40301;//内部验证失败
	private static final int _40302_FORBIDDEN_ACCESS = 40302;//没有访问权限
	private static final int _40303_ACCESS_EXPIRED = 40303;//访问已过期
	private static final int _40304_AUTH_FAILURE_FORBIDDEN_ACCESS = 40304;//认证失败，没有访问权限
	private static final int _40311_NOT_BE_OPERATED_AGAIN = 40311;//已经操作过了,不能再次操作!
	private static final int _40312_EXCEED_OPERATION_TIMES = 40312;//超过操作次数限制
	private static final int _40321_DIAMOND_NOT_ENOUGH = 40321;//钻石不足
	
	private static final int _40392_USER_EXCEED_FIVE = 40392;
	private static final int _40397_USER_IS_KICKED_OUT =  40397;
	private static final int _40398_ACCESS_FORBIDDEN = 40398;
	private static final int _40399_SYSTEM_MAINTAIN= 40399;//系统维护中，请稍后再来。
	
	
	private static final int _40401_NOT_FOUND = 40401;//找不到指定的资源
	private static final int _40402_USER_NOT_EXIST = 40402;//用户信息不存在！
	
	
	private static final int _50001_SYSTEM_ERROR = 50001;//系统错误，请重试
	private static final int _50002_DB_IS_BUSY = 50002;//数据库忙,请稍后再试
	private static final int _50403_DEPENDENT_SERVICE_FAILURE = 50403;//请求依赖服务失败。
	
	/**
	 * Logs both inputs, then picks a message. Code 40199 returns errorMessage as given, even when
	 * it is null or empty. Every other code goes through the switch, and any unlisted code gets
	 * the generic default. For example, HTTP_ERROR_TIME_OUT (1001) and HTTP_ERROR_NO_CONNECT
	 * (1003) are not listed, so both return the default text. 40397 returns the kicked-out text.
	 */
	public static String getErrMsgByErrCode( int errCode,String errorMessage){
		String errMsg ="";
		CommonLogger.d(TAG, "errCode:"+errCode);
		CommonLogger.d(TAG, "errorMessage:"+errorMessage);
		// This is checked before the switch, so the server text wins over any local mapping.
		if(errCode == _40199_USE_SERVER_ERROR_MESSAGE){
			return errorMessage;
		}
		switch (errCode) {
		case HTTP_ERROR_URL:
			errMsg ="网络请求错误";
			break;
		case HTTP_ERROR_UNEXPECTED_CODE:
			errMsg ="不明飞行物";
			break;	
		case HTTP_ERROR_UNKNOW:
			errMsg ="网络未知异常";
			break;		    	
		case _40001_PARAM_INVALD:
			errMsg ="参数无效";
			break;
		case _40002_PARAM_WITH_SENSITIVE_WORDS:
			errMsg ="参数含有敏感词";
			break;
		case _40101_AUTH_FAILURE:
			errMsg ="验证失败";
			break;
		case _40102_INVALD_USERNAME_OR_PWD:
			errMsg ="用户名或密码错误";
			break;
		case _40103_DATA_IS_EXISTS:
			errMsg ="数据已经存在";
			break;
		case _40301_INTERNAL_VALID_FAILURE:
			errMsg ="内部验证失败";
			break;										
		case _40302_FORBIDDEN_ACCESS:
			errMsg ="没有访问权限";
			break;		
		case _40303_ACCESS_EXPIRED:
			errMsg ="访问已过期，没有访问权限";
			break;		
		case _40304_AUTH_FAILURE_FORBIDDEN_ACCESS:
			errMsg ="认证失败，没有访问权限";		
			break;
		case _40311_NOT_BE_OPERATED_AGAIN:
			errMsg ="已经操作过了，不能再次操作";	
			break;		
		case _40312_EXCEED_OPERATION_TIMES:
			errMsg ="机会已经用光了，不能操作了";		
			break;	
		case _40321_DIAMOND_NOT_ENOUGH:
			errMsg ="钻石不足，不能操作";		
			break;
		case _40392_USER_EXCEED_FIVE:
			errMsg ="操作太频繁，请稍后再尝试";		
			break;	
		case _40397_USER_IS_KICKED_OUT:
			errMsg ="用户被踢出";		
			break;	
		case _40398_ACCESS_FORBIDDEN:
			errMsg ="你的帐号已被封禁，请1天后再尝试登录";		
			break;	
		case _40399_SYSTEM_MAINTAIN:
			errMsg ="系统维护中，请稍后再来";		
			break;		
		case _40401_NOT_FOUND:
			errMsg ="指定的资源不存在";		
			break;	
		case _40402_USER_NOT_EXIST:
			errMsg ="用户信息不存在";		
			break;	
		case _50001_SYSTEM_ERROR:
			errMsg ="系统错误，请重试";		
			break;	
		case _50002_DB_IS_BUSY:
			errMsg ="数据库忙,请稍后再试";		
			break;	
		case _50403_DEPENDENT_SERVICE_FAILURE:
			errMsg ="请求依赖服务失败";		
			break;														
		default:
			errMsg ="请求异常";	
			break;
		}
		

		return errMsg;
	}

}
