/*
 * Keeps the logged-in session objects in one process-wide instance and mirrors them to CacheDAO.
 * The constructor reloads the cached objects, the save and update methods replace them from server
 * results and persist each one, and removeAll clears both memory and cache. The student list and
 * the share room id live only in memory.
 */
package com.lorvelix.edu.data;

import android.util.Log;

import com.lorvelix.edu.models.BuyCourseInfo;
import com.lorvelix.edu.models.ClassInfo;
import com.lorvelix.edu.models.LoginInfo;
import com.lorvelix.edu.models.RoomInfo;
import com.lorvelix.edu.models.StudentInfo;
import com.lorvelix.edu.models.UserInfo;
import com.lorvelix.edu.network.result.LoginResult;
import com.lorvelix.edu.network.result.UserInfoResult;
import com.lorvelix.utils.CacheDAO;

import java.util.List;

public class DataCenter {
    /**
     * INSTANCE is created when getInstance first touches the holder, and the constructor then
     * reads the cache.
     */
    private static class INSTANCE_HOLDER {
        static DataCenter INSTANCE = new DataCenter();
    }

    public static final int ROLE_STUDENT = 0;//学生版
    public static final int ROLE_TEACHER = 1;//教师版

    public static DataCenter getInstance() {
        return INSTANCE_HOLDER.INSTANCE;
    }

    public LoginInfo loginInfo;
    public UserInfo userInfo;
    public String roomIdForShare;
    public ClassInfo classInfo;
    public BuyCourseInfo courseInfo;
    public RoomInfo roomInfo;
    public List<StudentInfo> studentInfoList;

    public DataCenter() {
        loginInfo = CacheDAO.getInstance().getCache(LoginInfo.class);
        userInfo = CacheDAO.getInstance().getCache(UserInfo.class);
        classInfo = CacheDAO.getInstance().getCache(ClassInfo.class);
        courseInfo = CacheDAO.getInstance().getCache(BuyCourseInfo.class);
        roomInfo = CacheDAO.getInstance().getCache(RoomInfo.class);
    }

    public void saveByStudentInfoList(List<StudentInfo> studentInfoList){
        // A null or empty list is ignored, so the previous list stays in place.
        if (studentInfoList != null && studentInfoList.size() > 0){
            this.studentInfoList = studentInfoList;
        }
    }

    public List<StudentInfo> getStudentInfoList(){
        return this.studentInfoList;
    }

    /**
     * Every field is replaced, even with null, and a null value removes its cache entry instead of
     * saving it; a null result changes nothing.
     */
    public void saveByLoginResult(LoginResult loginResult) {
        if (loginResult != null) {
            this.loginInfo = loginResult.loginInfo;
            saveInner(LoginInfo.class, loginInfo);

            this.userInfo = loginResult.userInfo;
            saveInner(UserInfo.class, userInfo);

            this.classInfo = loginResult.classInfo;
            saveInner(ClassInfo.class, classInfo);

            this.courseInfo = loginResult.courseInfo;
            saveInner(BuyCourseInfo.class, courseInfo);

            this.roomInfo = loginResult.roomInfo;
            saveInner(RoomInfo.class, roomInfo);
        }
    }

    /**
     * Works like saveByLoginResult but leaves loginInfo as it is.
     */
    public void updateByUserInfo(UserInfoResult userInfoResult) {
        if (userInfoResult != null) {
            this.userInfo = userInfoResult.userInfo;
            saveInner(UserInfo.class, userInfo);

            this.classInfo = userInfoResult.classInfo;
            saveInner(ClassInfo.class, classInfo);

            this.courseInfo = userInfoResult.courseInfo;
            saveInner(BuyCourseInfo.class, courseInfo);

            this.roomInfo = userInfoResult.roomInfo;
            saveInner(RoomInfo.class, roomInfo);
        }
    }

    private <T> void saveInner(Class<T> clazz, T t) {
        // Null removes the entry by class, because saveCache is given only the object.
        if (t == null) {
            CacheDAO.getInstance().removeCache(clazz);
        } else {
            CacheDAO.getInstance().saveCache(t);
        }
    }

    public void updateUserInfo(UserInfo info) {
        this.userInfo = info;
        saveInner(UserInfo.class, info);
    }

    /**
     * studentInfoList and roomIdForShare are not cleared here.
     */
    public void removeAll() {
        this.loginInfo = null;
        this.userInfo = null;
        this.classInfo = null;
        this.courseInfo = null;
        this.roomInfo = null;

        CacheDAO.getInstance().removeCache(UserInfo.class);
        CacheDAO.getInstance().removeCache(LoginInfo.class);
        CacheDAO.getInstance().removeCache(ClassInfo.class);
        CacheDAO.getInstance().removeCache(BuyCourseInfo.class);
        CacheDAO.getInstance().removeCache(RoomInfo.class);
    }

    /**
     * 获取学生Info
     */
    public UserInfo getStudentInfo(String jid){
        // Linear search that returns the first student whose jid matches; a null list, a null jid
        // or a student without userInfo throws inside the try, so the method returns null.
        try {
            for(StudentInfo info : studentInfoList){
                Log.d("====",info.userInfo + "=====");
                if (jid.equals(info.userInfo.jid)){
                    return info.userInfo;
                }
            }
        }catch (Exception e){

        }
        return null;
    }
}
