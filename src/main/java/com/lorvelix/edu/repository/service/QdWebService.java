/*
 * Declares the Retrofit endpoints of the app's own API, covering version check, JID login and
 * logout, user info and update, device settings, course, class and room data, star awards, auth
 * codes, online-time and interaction reporting, and replay lists. Each method returns an RxJava
 * Observable, so no request is sent until something subscribes. Replies are parsed into the model
 * and result classes named in each signature. Most write calls take a prebuilt okhttp RequestBody,
 * which leaves the encoding of the body to the caller.
 */
package com.lorvelix.edu.repository.service;

import com.lorvelix.edu.models.AppInfo;
import com.lorvelix.edu.models.CourseInfoResult;
import com.lorvelix.edu.models.CourseListResult;
import com.lorvelix.edu.models.ExperienceLesson;
import com.lorvelix.edu.models.StarInfoResult;
import com.lorvelix.edu.models.StudentLesson;
import com.lorvelix.edu.models.TeacherLesson;
import com.lorvelix.edu.network.result.CheckLoginResult;
import com.lorvelix.edu.network.result.ClassInfoResult;
import com.lorvelix.edu.network.result.HttpResult;
import com.lorvelix.edu.network.result.LoginResult;
import com.lorvelix.edu.network.result.SettingResult;
import com.lorvelix.edu.network.result.StudentInfoResult;
import com.lorvelix.edu.network.result.UserInfoResult;
import com.lorvelix.edu.network.result.VideosResult;

import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Paths with a leading slash resolve against the host root of the Retrofit base URL, while the
 * three without one (api/edu/course/teacher, api/edu/class/classinfo, api/edu/class/teacher)
 * resolve relative to the base URL's own path. getStudentLessonData alone wraps its body in
 * retrofit2.Response, so its subscriber can read the status and headers and receives non-2xx
 * replies as items rather than as errors.
 */
public interface QdWebService {

    /**
     * 获取当前版本信息
     */
    @GET("/api/global/app/version")
    Observable<HttpResult<AppInfo>> getAppInfo(@Query("device_source") String deviceSource);

    /**
     * 用户登录 JID 通道
     */
    @POST("/api/members/login/loginjid")
    Observable<LoginResult> doLogin(@Body RequestBody body);

    /**
     * 用户登出
     */
    @POST("/api/members/login/logout")
    Observable<HttpResult> doLogout();

    /**
     * 获取用户信息
     *
     * @param jid
     * @return
     */
    @GET("/api/members/user/info")
    Observable<UserInfoResult> getUserInfo(@Query("jid") String jid);

    /**
     * 获取相应设备的配置信息
     *
     * @return
     */
    @GET("/api/global/app/settings")
    Observable<SettingResult> getSettings();

    /**
     * 获取教学课程数据
     */
    @GET("api/edu/course/teacher")
    Observable<CourseListResult> getCourseListData();

    /**
     * 获取班级信息
     *
     * @param classId
     * @return
     */
    @GET("api/edu/class/classinfo")
    Observable<ClassInfoResult> getClassInfo(@Query("class_id") String classId);

    /**
     * 获取课程数据
     */
    @GET("/api/edu/course/warelist")
    Observable<CourseInfoResult> getCourseData(@Query("course_id") String courseId);

    /**
     * 获取学员学习信息
     *
     * @param roomId
     * @return
     */
    @GET("/api/edu/class/roominfo")
    Observable<StudentInfoResult> getStudentLearningInfo(@Query("room_id") String roomId);


    /**
     * 获取体验课数据
     */
    @GET("/api/edu/course/experience")
    Observable<ExperienceLesson> getExperienceLessonData();

    /**
     * 学员加星
     */
    @POST("/api/edu/class/useraddstar")
    Observable<StarInfoResult> userAddStar(@Body RequestBody body);

    /**
     * 获取学生相关课程数据
     */
    @GET("/api/edu/class/lesson")
    Observable<retrofit2.Response<StudentLesson>> getStudentLessonData();

    /**
     * 获取老师相关课程数据
     */
    @GET("api/edu/class/teacher")
    Observable<TeacherLesson> getTeacherLessonData();


    /**
     * 检查登录状态
     */
    @POST("/api/members/login/checklogin")
    Observable<CheckLoginResult> checkLogin(@Body RequestBody body);

    /**
     * 获取验证码
     */
    @GET("/api/members/login/authcode")
    Observable<HttpResult> getAuthCode(@Query("mobile") String phone, @Query("type") String type);

    /**
     * 加星
     */
    @POST("/api/edu/class/addstar")
    Observable<HttpResult> addStar(@Body RequestBody body);

    /**
     * gse打点
     *
     * @param body
     * @return
     */
    @POST("/api/edu/class/studentonlinetime")
    Observable<HttpResult> studentOnlineTime(@Body RequestBody body);

    /**
     * 课程提交用户行为接口
     */
    @POST("/api/edu/class/interactionVideo")
    Observable<HttpResult> interactionVideo(@Body RequestBody body);

    /**
     * 上报网络错误与直播质量
     */
    @POST("/api/global/report/upload")
    Observable<HttpResult> uploadReport(@Body RequestBody body);


    /**
     * 更新用户信息
     */
    @POST("/api/members/user/update")
    Observable<HttpResult> update(@Body RequestBody body);

    /**
     * 课程回放列表
     *
     * @param jid
     * @return
     */
    @GET("/api/edu/course/review")
    Observable<VideosResult> getLessonVideo(@Query("jid") String jid);

    /**
     * Joins a room with a GET that carries room_id as a query parameter. The raw HttpResult type
     * gives no payload type, so only the generic result is available to the subscriber.
     */
    @GET("/api/edu/class/attend")
    Observable<HttpResult> attendRoom(@Query("room_id") String room_id);
}
