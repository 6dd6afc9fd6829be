/*
 * Singleton facade that starts each network request for login, profile, lesson video, stars and
 * settings. Every request method wraps the caller's optional success and error callbacks in a
 * listener built by createListener, places it in a SimpleSubscriber and passes that subscriber to
 * a repository, which delivers the result later. Login, user-info and learning-info results are
 * written into DataCenter, and a successful logout clears it, before the caller's callback runs,
 * so callbacks see the shared state already updated. Two repositories are kept as fields; the
 * others are created for each call.
 */
package com.lorvelix.edu.utils;

import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.StarInfoResult;
import com.lorvelix.edu.models.UpdateUserInfo;
import com.lorvelix.edu.network.result.CheckLoginResult;
import com.lorvelix.edu.network.result.HttpResult;
import com.lorvelix.edu.network.result.LoginResult;
import com.lorvelix.edu.network.result.SettingResult;
import com.lorvelix.edu.network.result.StudentInfoResult;
import com.lorvelix.edu.network.result.UserInfoResult;
import com.lorvelix.edu.network.result.VideosResult;
import com.lorvelix.edu.repository.impl.ClassDataSourceImpl;
import com.lorvelix.edu.repository.impl.LessonVideoImpl;
import com.lorvelix.edu.repository.impl.LoginDataSource;
import com.lorvelix.edu.repository.impl.SettingDataSourceImpl;
import com.lorvelix.edu.repository.impl.StudentDetailDataImpl;
import com.lorvelix.edu.repository.impl.UpdateDataSourceImpl;
import com.lorvelix.edu.subscriber.SimpleSubscriber;
import com.lorvelix.edu.subscriber.SubscriberOnNextListener;
import com.lorvelix.utils.ContextUtils;
import com.umeng.message.PushAgent;

import java.util.List;

/**
 * Callers get the raw type from getInstance. The generics each method uses come from
 * createListener and the callback interfaces.
 */
public class BusinessManager<T> {

    /**
     * Holder idiom: INSTANCE is created when INSTANCE_HOLDER is first accessed, which is the first
     * getInstance call, and class initialization guarantees this happens once even across threads.
     */
    private static class INSTANCE_HOLDER {
        static BusinessManager INSTANCE = new BusinessManager();
    }

    public static BusinessManager getInstance() {
        return INSTANCE_HOLDER.INSTANCE;
    }

    private LoginDataSource loginDataSource = new LoginDataSource();
    private ClassDataSourceImpl classDataSource = new ClassDataSourceImpl();

    private BusinessManager () {}

    /**
     * Builds the listener that routes results. The body does not read t; call sites pass a Class
     * object only to fix the type argument. A null result is dropped before reaching the callback,
     * so neither callback fires for it. Errors go to errorCallBack with the code and message
     * unchanged, and either callback may be null.
     */
    private <T> SubscriberOnNextListener<T> createListener(T t, final NextCallBack callBack, final ErrorCallBack errorCallBack) {
        return new SubscriberOnNextListener<T>() {
            @Override
            public void onNext(T t) {
                if (t == null) {
                    return;
                }
                if (callBack != null) {
                    callBack.next(t);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (errorCallBack != null) {
                    errorCallBack.error(code, message);
                }
            }
        };
    }

    /**
     * Fire-and-forget variant: both callbacks are null, so neither the result nor any error
     * reaches a caller.
     */
    public void getAuthCode(String phoneNumber) {
        getAuthCode(phoneNumber, null, null);
    }

    private void getAuthCode(String phoneNumber, final NextCallBack callBack, final ErrorCallBack errorCallBack) {
        SubscriberOnNextListener listener = createListener(HttpResult.class, callBack, errorCallBack);
        SimpleSubscriber<HttpResult> subscriber = new SimpleSubscriber<>(listener);
        // The second argument is always "sms" for this call.
        loginDataSource.getAuthCode(phoneNumber, "sms", subscriber);
    }

    public void checkLogin(String phoneNumber, String code, String authType, final NextCallBack callBack, final ErrorCallBack errorCallBack) {
        SubscriberOnNextListener listener = createListener(CheckLoginResult.class, callBack, errorCallBack);
        SimpleSubscriber<CheckLoginResult> subscriber = new SimpleSubscriber<>(listener);
        loginDataSource.checkLogin(phoneNumber, code, authType, subscriber);
    }

    /**
     * The inner callback casts the result to LoginResult and saves it in DataCenter before
     * forwarding it, so nextCallBack runs only after the session is stored. If saveByLoginResult
     * throws, the caller's callback is not reached.
     */
    public void login(String nickname, String password, String avatar, String authToken, String type, final NextCallBack nextCallBack, final ErrorCallBack errorCallBack) {
        SubscriberOnNextListener listener = createListener(LoginResult.class, new NextCallBack() {
            @Override
            public <T> void next(T t) {
                LoginResult result = (LoginResult) t;
                DataCenter.getInstance().saveByLoginResult(result);
                if (nextCallBack != null) {
                    nextCallBack.next(t);
                }
            }
        }, errorCallBack);
        SimpleSubscriber<LoginResult> subscriber = new SimpleSubscriber<>(listener);
        // The push registration id from PushAgent is sent along with the credentials; it is read
        // at call time using the app-wide context.
        loginDataSource.doLogin(nickname, password, avatar, authToken ,type, PushAgent.getInstance(ContextUtils.getContext()).getRegistrationId(),subscriber);
    }

    /**
     * Same pattern as login: DataCenter is updated from the result before nextCallBack sees it.
     */
    public void getUserInfo(String token, final NextCallBack nextCallBack, ErrorCallBack errorCallBack) {
        SubscriberOnNextListener listener = createListener(UserInfoResult.class, new NextCallBack() {
            @Override
            public <T> void next(T t) {
                UserInfoResult result = (UserInfoResult) t;
                DataCenter.getInstance().updateByUserInfo(result);
                if (nextCallBack != null) {
                    nextCallBack.next(t);
                }
            }
        }, errorCallBack);
        SimpleSubscriber<UserInfoResult> subscriber = new SimpleSubscriber<>(listener);
        loginDataSource.getUserInfos(token, subscriber);
    }

    /**
     * Local data is cleared through DataCenter.removeAll only when a result arrives in onNext. On
     * error the stored state is kept and only errorCallBack runs.
     */
    public void logout(final NextCallBack nextCallBack, ErrorCallBack errorCallBack) {
        SubscriberOnNextListener listener = createListener(HttpResult.class, new NextCallBack() {
            @Override
            public <T> void next(T t) {
                DataCenter.getInstance().removeAll();
                if (nextCallBack != null) {
                    nextCallBack.next(t);
                }
            }
        }, errorCallBack);
        SimpleSubscriber<HttpResult> subscriber = new SimpleSubscriber<>(listener);
        loginDataSource.doLogout(subscriber);
    }

    public void update(UpdateUserInfo infoParams, NextCallBack callBack, ErrorCallBack errorCallBack) {
        SubscriberOnNextListener listener = createListener(HttpResult.class, callBack, errorCallBack);
        SimpleSubscriber<HttpResult> subscriber = new SimpleSubscriber<>(listener);
        UpdateDataSourceImpl updateData = new UpdateDataSourceImpl();
        updateData.update(infoParams, subscriber);
    }

    public void getLessonVideo(String lessonDataId, NextCallBack callBack, ErrorCallBack errorCallBack) {
        SubscriberOnNextListener listener = createListener(VideosResult.class, callBack, errorCallBack);
        SimpleSubscriber<VideosResult> subscriber = new SimpleSubscriber<>(listener);
        LessonVideoImpl lessonVideo = new LessonVideoImpl();
        lessonVideo.getLessonVideo(lessonDataId, subscriber);
    }

    /**
     * The result's studentInfoList is stored in DataCenter before the whole result is forwarded.
     */
    public void getLearningInfo(String jid, final NextCallBack nextCallBack, ErrorCallBack errorCallBack) {
        SubscriberOnNextListener listener = createListener(StudentInfoResult.class, new NextCallBack() {
            @Override
            public <T> void next(T t) {
                StudentInfoResult result = (StudentInfoResult) t;
                DataCenter.getInstance().saveByStudentInfoList(result.studentInfoList);
                if (nextCallBack != null) {
                    nextCallBack.next(t);
                }
            }
        }, errorCallBack);
        SimpleSubscriber<StudentInfoResult> subscriber = new SimpleSubscriber<>(listener);
        StudentDetailDataImpl studentDetailData = new StudentDetailDataImpl();
        studentDetailData.getStudentLearningInfo(jid, subscriber);
    }

    /**
     * Both star methods use the shared classDataSource field rather than a repository created for
     * each call.
     */
    public void addStars(int classLessonId, List<String> list, int starCount, NextCallBack callBack, ErrorCallBack errorCallBack) {
        SubscriberOnNextListener listener = createListener(HttpResult.class, callBack, errorCallBack);
        SimpleSubscriber<HttpResult> subscriber = new SimpleSubscriber<>(listener);
        classDataSource.addStar(subscriber, classLessonId, list, starCount);
    }

    public void userAddStars(int number, int classLessonId, String type, NextCallBack callBack, ErrorCallBack errorCallBack) {
        SubscriberOnNextListener listener = createListener(HttpResult.class, callBack, errorCallBack);
        SimpleSubscriber<StarInfoResult> subscriber = new SimpleSubscriber<>(listener);
        classDataSource.userAddStar(subscriber, number, classLessonId, type);
    }

    public void getSettings(NextCallBack callBack, ErrorCallBack errorCallBack) {
        SubscriberOnNextListener listener = createListener(SettingResult.class, callBack, errorCallBack);
        SimpleSubscriber<SettingResult> subscriber = new SimpleSubscriber<>(listener);
        SettingDataSourceImpl setting = new SettingDataSourceImpl();
        setting.getSettings(subscriber);
    }

    /**
     * next is generic for each call, so implementations cast t to the expected result class, as
     * the wrappers in login and getUserInfo do.
     */
    public interface NextCallBack {
        <T> void next(T t);
    }

    public interface ErrorCallBack {
        void error(int errorCode, String msg);
    }

}
