/*
 * Static helpers that post work to, and remove it from, one Handler bound to the main looper,
 * letting any thread schedule code on the UI thread.
 */
package com.lorvelix.edu.ui.tool;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * UI线程handler
 */
public class UiThreadHandler {
	
	private static Handler uiHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Token attached to posts from postOnceDelayed, so that method's removal only cancels
	 * runnables it posted itself.
	 */
	private static Object token = new Object();

	public final static boolean post(Runnable r) {
		if (uiHandler == null) {
			return false;
		} else {
			return uiHandler.post(r);
		}
	}

	public final static boolean postDelayed(Runnable r, long delayMillis) {
		if (uiHandler == null) {
			return false;
		} else {
			return uiHandler.postDelayed(r, delayMillis);
		}
	}
	
	public final static Handler getUiHandler(){
		return uiHandler;
	}
	
	/**
	 * Cancels any pending run of the same runnable made through this method before rescheduling
	 * it, so a repeat call restarts the delay instead of queuing a second run. For example, calls
	 * at 0 ms and 300 ms with a 500 ms delay give a single run at 800 ms.
	 */
	public final static boolean postOnceDelayed(Runnable r, long delayMillis){
		if (uiHandler == null) {
			return false;
		} else {
			uiHandler.removeCallbacks(r, token);
			return uiHandler.postAtTime(r, token, SystemClock.uptimeMillis() + delayMillis);
		}
	}

	/**
	 * 取消队列中的任务
	 */
	public static void removeCallbacks(Runnable r) {
		if (uiHandler == null) {
			return;
		} else {
			uiHandler.removeCallbacks(r);
		}
	}

	/**
	 * 清除执行队列
	 */
	public static void recyle() {
		if (uiHandler == null) {
			return;
		} else {
			// A null token removes every pending callback and message on the main-thread handler,
			// including anything queued by other code through getUiHandler.
			uiHandler.removeCallbacksAndMessages(null);
		}
	}
}
