/*
 * Turns RxJava callbacks into calls on a SubscriberOnNextListener. Each emitted item is forwarded
 * to the listener's onNext. onError sorts the throwable into a timeout, a refused connection, a
 * QDApiException, a Retrofit HttpException or anything else, and passes a code and message to the
 * listener's onError. Every branch except HttpException also posts a short Toast on the UI thread.
 * An HTTP error is parsed from its JSON error body, and code 40397 is broadcast on RxBus instead
 * of reaching the listener. With no listener set, items and errors are only logged.
 */
package com.lorvelix.edu.subscriber;

import android.widget.Toast;

import com.lorvelix.edu.R;
import com.lorvelix.edu.models.UnifiedData;
import com.lorvelix.edu.ui.tool.UiThreadHandler;
import com.lorvelix.edu.utils.RxBus;
import com.lorvelix.exception.QDApiException;
import com.lorvelix.exception.QDMobileException;
import com.lorvelix.log.CommonLogger;
import com.lorvelix.utils.ContextUtils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.HttpException;

import rx.Subscriber;

public class SimpleSubscriber<T> extends Subscriber<T> {

    private static final String TAG = "SimpleSubscriber";
    /**
     * Optional; when it is null, as with the no-argument constructor, no callback runs and no
     * Toast is shown.
     */
    private SubscriberOnNextListener mSubscriberOnNextListener;

    public SimpleSubscriber(SubscriberOnNextListener mSubscriberOnNextListener) {
        this.mSubscriberOnNextListener = mSubscriberOnNextListener;
    }

    public SimpleSubscriber() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Stops further delivery by unsubscribing, and skips the call when the subscriber is already
     * unsubscribed.
     */
    public void onCancel() {
        if (!this.isUnsubscribed()) {
            this.unsubscribe();
        }
    }

    @Override
    public void onNext(T t) {
        if (mSubscriberOnNextListener != null) {
            CommonLogger.d(TAG, "onNext is invoked!");
            mSubscriberOnNextListener.onNext(t);
        }
    }

    @Override
    public void onCompleted() {
        CommonLogger.d(TAG, "onCompleted is invoked!");
    }

    @Override
    public void onError(final Throwable e) {
        CommonLogger.d(TAG, "onError is invoked >>> " + e.getMessage());

        // Timeouts and refused connections get local codes and a string-resource message, and the
        // listener and the Toast receive the same text.
        if (e instanceof SocketTimeoutException) {
            if (mSubscriberOnNextListener != null) {
                mSubscriberOnNextListener.onError(QDMobileException.HTTP_ERROR_TIME_OUT, ContextUtils.getContext().getString(R.string.pa_error_net));
                UiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ContextUtils.getContext(), ContextUtils.getContext().getString(R.string.pa_error_net), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else if (e instanceof ConnectException) {
            if (mSubscriberOnNextListener != null) {
                mSubscriberOnNextListener.onError(QDMobileException.HTTP_ERROR_NO_CONNECT, ContextUtils.getContext().getString(R.string.pa_error_net_connect));
                UiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ContextUtils.getContext(), ContextUtils.getContext().getString(R.string.pa_error_net_connect), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else if (e instanceof QDApiException) {
            if (mSubscriberOnNextListener != null) {
                // The listener gets the server code and message unchanged, while the Toast text
                // comes from getErrMsgByErrCode, so the two can differ.
                mSubscriberOnNextListener.onError(((QDApiException) e).mErrorCode, ((QDApiException) e).mErrMessage);
                UiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String msg = QDApiException.getErrMsgByErrCode(((QDApiException) e).mErrorCode, ((QDApiException) e).mErrMessage);
                        Toast.makeText(ContextUtils.getContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else if (e instanceof HttpException) {
            if (mSubscriberOnNextListener != null) {
                e.printStackTrace();
                // If the error body is null, is not JSON, or lacks code or message, the catch
                // below reports HTTP_ERROR_UNKNOW with the exception message.
                ResponseBody body = ((HttpException) e).response().errorBody();
                try {
                    // string() consumes the body, so it can be read only once.
                    String bodyString = body.string();
                    JSONObject object = new JSONObject(bodyString);
                    // getString also returns a numeric JSON code such as 40397 as its text, so the
                    // string comparisons below match codes sent as numbers.
                    String err_code = object.getString("code");
                    String message = object.getString("message");
                    /**
                     * {
                     * "code": 40397,
                     * "message": "设备唯一ID存在多处登陆",
                     * "login_device_name": "Android:Lenovo"
                     * }
                     */
                    if ("40397".equals(err_code)) {
                        // The listener is not called for this code, so the caller's error path
                        // does not run. If login_device_name is missing, the catch reports an
                        // unknown error instead.
                        String login_device_name = object.getString("login_device_name");
                        RxBus.getDefault().post(new UnifiedData(err_code, login_device_name));
                    } else if ("40199".equals(err_code)) {
                        // 40199 is the only server code passed to the listener with both its value
                        // and the server's message kept.
                        mSubscriberOnNextListener.onError(40199, message);
                    } else if ("400".equals(err_code)) {
                        // Code 400 replaces the server message with a fixed "try again later"
                        // text.
                        mSubscriberOnNextListener.onError(QDMobileException.HTTP_ERROR_UNKNOW, "网络异常，请稍候重试！");
                    } else {
                        mSubscriberOnNextListener.onError(QDMobileException.HTTP_ERROR_UNKNOW, e.getMessage());
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                    mSubscriberOnNextListener.onError(QDMobileException.HTTP_ERROR_UNKNOW, e.getMessage());
                }
            }
        } else {
            // Any other throwable reaches the listener with HTTP_ERROR_UNKNOW and its possibly
            // null message, while the Toast shows the generic network-error string.
            if (mSubscriberOnNextListener != null) {
                mSubscriberOnNextListener.onError(QDMobileException.HTTP_ERROR_UNKNOW, e.getMessage());
                UiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ContextUtils.getContext(), R.string.pa_error_net_normal, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
