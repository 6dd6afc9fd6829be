/*
 * Local stand-in for the app's backend (not part of the app): the JSON API behind edu.service.example.
 * Classes, rooms, courses, wares, app version and settings come from data.json; users, auth codes,
 * sessions, stars, attendance, online times, on-mic videos and reports are kept in memory while it runs.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The constructor parses the data file, indexes each array by its id field, gives rooms without a
 * final_room_id their room_id, seeds attendance and history stars from each user's history, and
 * builds every ware's zip under a download_url carrying its MD5. Calls go through the synchronized
 * handle, which checks the device session except on the three login paths and then routes by exact
 * path; refusals leave as Fail exceptions. Room times are base, the load time rounded down to a
 * minute, plus start_minutes, so which rooms count as ended shifts as the clock runs. Attendance,
 * online times and stars share keys built as jid|room_id.
 */
final class Store {

    static final String MEDIA = "http://media-bucket.example/";

    /** A refused request: ret "fail" on HTTP 200, or an error body {code, message[, login_device_name]} on HTTP >= 400. */
    static final class Fail extends RuntimeException {
        final int status;
        final int code;
        final String deviceName;

        Fail(int code, String message) {
            this(200, code, message, null);
        }

        Fail(int status, int code, String message, String deviceName) {
            super(message);
            this.status = status;
            this.code = code;
            this.deviceName = deviceName;
        }

        JsonObject body() {
            JsonObject o = new JsonObject();
            o.addProperty("ret", "fail");
            o.addProperty("code", code);
            o.addProperty("message", getMessage());
            if (deviceName != null) {
                o.addProperty("login_device_name", deviceName);
            }
            return o;
        }
    }

    /** One request as the HTTP side hands it in; jid and deviceId come from X-Qudian-Jid / X-Qudian-Deviceid. */
    static final class Req {
        String path;
        Map<String, String> query;
        JsonObject json;
        String jid;
        String deviceId;
        String appVer;
    }

    /** The login of a user on one device; a newer login replaces it. */
    static final class Session {
        final String deviceId;
        final String deviceName;

        Session(String deviceId, String deviceName) {
            this.deviceId = deviceId;
            this.deviceName = deviceName;
        }
    }

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final Random random = new SecureRandom();
    private final long base;
    private final JsonObject app;
    private final JsonObject settings;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> courses = new LinkedHashMap<>();
    private final Map<String, JsonObject> wares = new LinkedHashMap<>();
    private final Map<String, JsonObject> classes = new LinkedHashMap<>();
    private final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    // download_url -> courseware zip; filled at start, read-only afterwards
    private final Map<String, byte[]> downloads = new HashMap<>();
    private final Map<String, String> authCodes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    // "jid|room_id|star_key" -> stars; seeded history uses the key "history", teacher awards "teacher"
    private final Map<String, Integer> stars = new HashMap<>();
    private final Set<String> attendance = new HashSet<>();
    private final Map<String, Long> onlineTimes = new HashMap<>();
    private final List<JsonObject> videos = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();

    Store(String dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        base = System.currentTimeMillis() / 60000 * 60000;
        app = data.getAsJsonObject("app");
        settings = data.getAsJsonObject("settings");
        index(data, "users", "jid", users);
        index(data, "courses", "course_id", courses);
        index(data, "wares", "ware_id", wares);
        index(data, "classes", "class_id", classes);
        index(data, "rooms", "room_id", rooms);
        for (JsonObject room : rooms.values()) {
            if (str(room, "final_room_id").isEmpty()) {
                room.addProperty("final_room_id", str(room, "room_id"));
            }
        }
        for (JsonObject u : users.values()) {
            for (JsonElement h : u.getAsJsonArray("history")) {
                String key = str(u, "jid") + "|" + str(h.getAsJsonObject(), "room_id");
                attendance.add(key);
                stars.put(key + "|history", h.getAsJsonObject().get("star").getAsInt());
            }
        }
        for (JsonObject w : wares.values()) {
            byte[] zip = courseware(w);
            String url = "ware_" + str(w, "ware_id") + "_" + hex(digest("MD5", zip)) + ".zip";
            w.addProperty("download_url", url);
            downloads.put(url, zip);
        }
    }

    private static void index(JsonObject data, String name, String key, Map<String, JsonObject> into) {
        for (JsonElement e : data.getAsJsonArray(name)) {
            into.put(str(e.getAsJsonObject(), key), e.getAsJsonObject());
        }
    }

    byte[] download(String url) {
        return downloads.get(url);
    }

    /** Answers one API or H5 call, or returns null when no endpoint has that path. */
    synchronized JsonObject handle(Req q) {
        if (!q.path.equals("/api/members/login/authcode") && !q.path.equals("/api/members/login/checklogin")
                && !q.path.equals("/api/members/login/loginjid")) {
            checkSession(q);
        }
        switch (q.path) {
            case "/api/global/app/version":
                return appVersion(q);
            case "/api/global/app/settings":
                return with(ok(), "config_data", settings.deepCopy());
            case "/api/global/report/upload":
                reports.add(q.json.deepCopy());
                return ok();
            case "/api/members/login/authcode":
                return authCode(q);
            case "/api/members/login/checklogin":
                return checkLogin(q);
            case "/api/members/login/loginjid":
                return login(q);
            case "/api/members/login/logout":
                sessions.remove(str(caller(q, 200), "jid"));
                return ok();
            case "/api/members/user/info":
                return userResult(userArg(q, "jid"));
            case "/api/members/user/update":
                return update(q);
            case "/api/edu/class/lesson":
                return lessons(q);
            case "/api/edu/class/roominfo":
                return roomResult(roomArg(q));
            case "/api/edu/class/attend":
                attendance.add(str(caller(q, 200), "jid") + "|" + str(roomArg(q), "room_id"));
                return ok();
            case "/api/edu/class/studentonlinetime":
                onlineTimes.put(str(caller(q, 200), "jid") + "|" + str(roomArg(q), "room_id"), longArg(q, "online_time"));
                return ok();
            case "/api/edu/class/useraddstar":
                return userAddStar(q);
            case "/api/edu/class/addstar":
                return addStar(q);
            case "/api/edu/class/interactionVideo":
                caller(q, 200);
                videos.add(q.json.deepCopy());
                return ok();
            case "/api/edu/class/classinfo":
                return classResult(q);
            case "/api/edu/class/teacher":
                return teacherLessons(q);
            case "/api/edu/course/teacher":
                return teacherCourses(q);
            case "/api/edu/course/warelist":
                return with(ok(), "course_info", courseInfo(courseArg(q)));
            case "/api/edu/course/experience":
                return experience();
            case "/api/edu/course/review":
                return reviews(userArg(q, "jid"));
            default:
                return null;
        }
    }

    /** A request signed by a jid whose session a login on another device replaced gets HTTP 403 / 40397. */
    private void checkSession(Req q) {
        Session s = q.jid == null ? null : sessions.get(q.jid);
        if (s != null && q.deviceId != null && !s.deviceId.equals(q.deviceId)) {
            throw new Fail(403, 40397, "设备唯一ID存在多处登陆", s.deviceName);
        }
    }

    private JsonObject appVersion(Req q) {
        JsonObject a = app.deepCopy();
        if (!str(a, "device_type").equals(arg(q, "device_source"))) {
            throw new Fail(40401, "指定的资源不存在");
        }
        a.addProperty("is_upgrade", newer(str(a, "app_version"), q.appVer == null ? "0" : q.appVer) ? 1 : 0);
        return with(ok(), "app", a);
    }

    private JsonObject authCode(Req q) {
        String mobile = arg(q, "mobile");
        if (!mobile.matches("\\d{11}")) {
            throw new Fail(40001, "手机号无效");
        }
        authCodes.put(mobile, String.format("%06d", random.nextInt(1000000)));
        return ok();
    }

    private void checkCode(String mobile, String code) {
        if (code.isEmpty() || !code.equals(authCodes.get(mobile))) {
            throw new Fail(40101, "验证码错误");
        }
    }

    private JsonObject checkLogin(Req q) {
        String mobile = arg(q, "mobile");
        checkCode(mobile, arg(q, "cksn"));
        JsonArray list = new JsonArray();
        JsonObject u = byMobile(mobile);
        if (u != null) {
            Session s = sessions.get(str(u, "jid"));
            JsonObject account = copy(u, new JsonObject(), "jid", "avatar", "avatar_cap", "nickname");
            account.addProperty("device_id", s == null ? "" : s.deviceId);
            account.addProperty("device_name", s == null ? "" : s.deviceName);
            list.add(account);
        }
        return with(ok(), "mobile_account_list", list);
    }

    private JsonObject login(Req q) {
        String mobile = arg(q, "mobile");
        String jid = arg(q, "jid");
        String deviceId = arg(q, "deviceid");
        checkCode(mobile, arg(q, "cksn"));
        JsonObject u = byMobile(mobile);
        if (deviceId.isEmpty()) {
            throw new Fail(40001, "参数无效");
        }
        if (!jid.isEmpty() && (u == null || !jid.equals(str(u, "jid")))) {
            throw new Fail(40402, "用户信息不存在");
        }
        if (u == null) {
            u = newUser(mobile);
        }
        authCodes.remove(mobile);
        sessions.put(str(u, "jid"), new Session(deviceId, arg(q, "device_name")));
        JsonObject info = copy(u, new JsonObject(), "jid", "mobile", "ctime");
        info.addProperty("pwd", token(8));
        info.addProperty("tls_token", token(32));
        info.addProperty("deviceid", deviceId);
        info.addProperty("device_name", arg(q, "device_name"));
        info.addProperty("suspend", "0");
        info.addProperty("is_main", "1");
        info.addProperty("login_time", timeFormat.format(System.currentTimeMillis()));
        return with(userResult(u), "login_info", info);
    }

    private JsonObject newUser(String mobile) {
        long max = 0;
        for (String jid : users.keySet()) {
            max = Math.max(max, Long.parseLong(jid));
        }
        JsonObject u = new JsonObject();
        u.addProperty("jid", String.valueOf(max + 1));
        u.addProperty("mobile", mobile);
        u.addProperty("user_role", 0);
        for (String key : new String[]{"nickname", "avatar", "avatar_cap", "gender", "birthday", "frame_url", "class_id", "buy_course_id"}) {
            u.addProperty(key, "");
        }
        u.addProperty("star", 0);
        u.addProperty("ctime", timeFormat.format(System.currentTimeMillis()));
        u.add("history", new JsonArray());
        users.put(str(u, "jid"), u);
        return u;
    }

    private JsonObject update(Req q) {
        JsonObject u = caller(q, 200);
        JsonObject changes = new JsonObject();
        for (String key : new String[]{"avatar_cap", "avatar", "nickname", "gender", "birthday", "post_address", "post_username", "post_code"}) {
            if (!q.json.has(key)) {
                continue;
            }
            String value = q.json.get(key).getAsString().trim();
            if ((key.equals("gender") && !value.equals("m") && !value.equals("f")) || (key.equals("nickname") && value.isEmpty())) {
                throw new Fail(40001, "参数无效");
            }
            changes.addProperty(key, key.equals("birthday") ? birthday(value) : value);
        }
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            u.add(e.getKey(), e.getValue());
        }
        return ok();
    }

    private String birthday(String value) {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d");
        in.setLenient(false);
        try {
            return dayFormat.format(in.parse(value));
        } catch (ParseException e) {
            throw new Fail(40001, "参数无效");
        }
    }

    private JsonObject lessons(Req q) {
        JsonObject u = caller(q, 401);
        JsonArray list = new JsonArray();
        JsonObject latest = null;
        for (JsonObject room : classRooms(str(u, "class_id"))) {
            JsonObject lesson = approach(u, room);
            list.add(lesson);
            if (latest == null && end(room) > System.currentTimeMillis()) {
                latest = lesson;
            }
        }
        JsonObject r = with(ok(), "lesson_list", list);
        return latest == null ? r : with(r, "latest_room", latest);
    }

    private JsonObject approach(JsonObject u, JsonObject room) {
        JsonObject c = classes.get(str(room, "class_id"));
        String key = str(u, "jid") + "|" + str(room, "room_id");
        int star = roomStars(key);
        JsonObject a = copy(room, new JsonObject(), "room_id", "final_room_id", "class_id");
        a.addProperty("ctime", str(c, "ctime"));
        a.add("class_info", classInfo(c));
        a.add("room_info", roomInfo(room));
        a.add("ware_info", wares.get(str(room, "ware_id")).deepCopy());
        a.addProperty("start_time", timeFormat.format(start(room)));
        a.addProperty("star", String.valueOf(star));
        a.addProperty("is_reward", "0");
        a.addProperty("is_review", star > 0 ? "1" : "0");
        a.addProperty("is_escape", ended(room) && !attendance.contains(key) ? "1" : "0");
        a.addProperty("jid", str(c, "teacher_jid"));
        return a;
    }

    private JsonObject roomResult(JsonObject room) {
        JsonObject c = classes.get(str(room, "class_id"));
        int max = settings.getAsJsonObject("course").get("teacher_award_star_max").getAsInt();
        JsonArray list = new JsonArray();
        for (JsonObject s : students(str(c, "class_id"))) {
            String jid = str(s, "jid");
            Integer given = stars.get(jid + "|" + str(room, "room_id") + "|teacher");
            JsonArray escaped = new JsonArray();
            JsonArray forgotten = new JsonArray();
            String lastIsReview = "0";
            for (JsonObject past : classRooms(str(c, "class_id"))) {
                if (!ended(past)) {
                    continue;
                }
                String key = jid + "|" + str(past, "room_id");
                boolean forgot = attendance.contains(key) && roomStars(key) == 0;
                String lesson = str(wares.get(str(past, "ware_id")), "ware_order");
                if (!attendance.contains(key)) {
                    escaped.add(lesson);
                } else if (forgot) {
                    forgotten.add(lesson);
                }
                lastIsReview = attendance.contains(key) && !forgot ? "1" : "0";
            }
            JsonObject info = new JsonObject();
            info.add("userinfo", userInfo(s));
            info.addProperty("teacher_point_count", String.valueOf(Math.max(0, max - (given == null ? 0 : given))));
            info.addProperty("note", "");
            info.addProperty("class_id", str(c, "class_id"));
            info.add("forget_review_ware_ids", forgotten);
            info.add("escape_ware_ids", escaped);
            info.addProperty("last_room_is_review", lastIsReview);
            list.add(info);
        }
        JsonObject r = with(ok(), "room_student_list", list);
        with(r, "class_info", classInfo(c));
        with(r, "room_info", roomInfo(room));
        return with(r, "ware_info", wares.get(str(room, "ware_id")).deepCopy());
    }

    private JsonObject userAddStar(Req q) {
        JsonObject u = caller(q, 200);
        JsonObject room = roomArg(q);
        int n = (int) longArg(q, "star");
        if (n <= 0 || arg(q, "star_key").isEmpty()) {
            throw new Fail(40001, "参数无效");
        }
        String key = str(u, "jid") + "|" + str(room, "room_id") + "|" + arg(q, "star_key");
        if (!stars.containsKey(key)) {
            stars.put(key, n);
            u.addProperty("star", u.get("star").getAsInt() + n);
        }
        JsonObject account = copy(u, new JsonObject(), "jid", "star");
        return with(ok(), "account", account);
    }

    private JsonObject addStar(Req q) {
        teacher(q);
        JsonObject room = roomArg(q);
        int n = (int) longArg(q, "star");
        List<JsonObject> targets = new ArrayList<>();
        for (JsonElement e : q.json.has("student_jids") ? q.json.getAsJsonArray("student_jids") : new JsonArray()) {
            JsonObject s = users.get(e.getAsString());
            if (s == null || !str(s, "class_id").equals(str(room, "class_id"))) {
                throw new Fail(40402, "用户信息不存在");
            }
            targets.add(s);
        }
        if (n <= 0 || targets.isEmpty()) {
            throw new Fail(40001, "参数无效");
        }
        for (JsonObject s : targets) {
            String key = str(s, "jid") + "|" + str(room, "room_id") + "|teacher";
            stars.put(key, (stars.containsKey(key) ? stars.get(key) : 0) + n);
            s.addProperty("star", s.get("star").getAsInt() + n);
        }
        return ok();
    }

    private JsonObject classResult(Req q) {
        JsonObject c = classes.get(arg(q, "class_id"));
        if (c == null) {
            throw new Fail(40401, "指定的资源不存在");
        }
        JsonArray list = new JsonArray();
        for (JsonObject s : students(str(c, "class_id"))) {
            list.add(userInfo(s));
        }
        JsonObject r = with(ok(), "course_info", courseInfo(courses.get(str(c, "course_id"))));
        with(r, "class_info", classInfo(c));
        return with(r, "class_student_list", list);
    }

    private JsonObject teacherLessons(Req q) {
        String jid = str(teacher(q), "jid");
        Map<String, JsonArray> days = new LinkedHashMap<>();
        for (JsonObject room : sorted(rooms.values())) {
            JsonObject c = classes.get(str(room, "class_id"));
            if (!str(c, "teacher_jid").equals(jid) || end(room) <= System.currentTimeMillis()) {
                continue;
            }
            String day = dayFormat.format(start(room));
            if (!days.containsKey(day)) {
                days.put(day, new JsonArray());
            }
            JsonObject bean = new JsonObject();
            bean.addProperty("room_date", day);
            bean.add("class_info", classInfo(c));
            bean.add("room_info", roomInfo(room));
            bean.add("ware_info", wares.get(str(room, "ware_id")).deepCopy());
            days.get(day).add(bean);
        }
        JsonArray lessons = new JsonArray();
        for (JsonArray day : days.values()) {
            lessons.add(day);
        }
        return with(ok(), "lessons", lessons);
    }

    private JsonObject teacherCourses(Req q) {
        String jid = str(teacher(q), "jid");
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject c : classes.values()) {
            if (str(c, "teacher_jid").equals(jid)) {
                ids.add(str(c, "course_id"));
            }
        }
        JsonArray list = new JsonArray();
        for (String id : ids) {
            list.add(courseInfo(courses.get(id)));
        }
        return with(ok(), "course_list", list);
    }

    private JsonObject experience() {
        JsonArray list = new JsonArray();
        JsonArray trialWares = new JsonArray();
        for (JsonObject c : courses.values()) {
            if (c.get("trial").getAsBoolean()) {
                JsonObject info = courseInfo(c);
                list.add(info);
                trialWares.addAll(info.getAsJsonArray("ware_list"));
            }
        }
        // the experience centre's lists: the trial wares, to try and to warm up with
        JsonObject r = with(ok(), "course_list", list);
        with(r, "ware_list", trialWares);
        return with(r, "warm_list", trialWares.deepCopy());
    }

    private JsonObject reviews(JsonObject u) {
        JsonArray list = new JsonArray();
        for (JsonObject room : sorted(rooms.values())) {
            if (!ended(room) || str(room, "review_video").isEmpty()
                    || !attendance.contains(str(u, "jid") + "|" + str(room, "room_id"))) {
                continue;
            }
            JsonObject w = wares.get(str(room, "ware_id"));
            JsonObject v = copy(w, new JsonObject(), "course_id", "ware_order", "ware_id", "ware_name");
            v.addProperty("course_name", str(courses.get(str(w, "course_id")), "course_name"));
            v.addProperty("start_time", timeFormat.format(start(room)));
            v.addProperty("url", MEDIA + str(room, "review_video"));
            v.addProperty("img_url", MEDIA + str(room, "review_img"));
            v.addProperty("room_id", str(room, "room_id"));
            list.add(v);
        }
        return with(ok(), "review_list", list);
    }

    private JsonObject userResult(JsonObject u) {
        JsonObject r = with(ok(), "user_info", userInfo(u));
        JsonObject c = classes.get(str(u, "class_id"));
        if (c != null) {
            with(r, "class_info", classInfo(c));
        }
        JsonObject course = courses.get(str(u, "buy_course_id"));
        if (course != null) {
            with(r, "buy_course_info", copy(course, new JsonObject(), "course_id", "course_name", "course_desc", "course_level", "ctime"));
        }
        if (u.get("user_role").getAsInt() == 1) {
            for (JsonObject room : sorted(rooms.values())) {
                if (str(classes.get(str(room, "class_id")), "teacher_jid").equals(str(u, "jid")) && end(room) > System.currentTimeMillis()) {
                    return with(r, "teacher_room_info", roomInfo(room));
                }
            }
        }
        return r;
    }

    private static JsonObject userInfo(JsonObject u) {
        return copy(u, new JsonObject(), "jid", "user_role", "avatar", "avatar_cap", "nickname", "gender", "birthday",
                "star", "buy_course_id", "ctime", "frame_url");
    }

    private JsonObject classInfo(JsonObject c) {
        List<JsonObject> list = classRooms(str(c, "class_id"));
        JsonObject o = copy(c, new JsonObject(), "class_id", "class_name", "class_jid", "class_level", "course_id", "is_vip",
                "student_count_max", "lesson_count_max", "can_enroll", "state", "ctime");
        Map<String, Set<String>> times = new TreeMap<>();
        int done = 0;
        for (JsonObject room : list) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(start(room));
            String day = String.valueOf((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
            if (!times.containsKey(day)) {
                times.put(day, new TreeSet<String>());
            }
            times.get(day).add(timeFormat.format(start(room)).substring(11));
            done += ended(room) ? 1 : 0;
        }
        JsonObject days = new JsonObject();
        for (Map.Entry<String, Set<String>> e : times.entrySet()) {
            JsonArray dayTimes = new JsonArray();
            for (String time : e.getValue()) {
                dayTimes.add(time);
            }
            days.add(e.getKey(), dayTimes);
        }
        JsonObject week = with(new JsonObject(), "week_day_times", days);
        o.addProperty("class_time", week.toString());
        o.addProperty("student_count", String.valueOf(students(str(c, "class_id")).size()));
        o.addProperty("lesson_count", String.valueOf(done));
        if (!list.isEmpty()) {
            o.addProperty("start_time", timeFormat.format(start(list.get(0))));
            o.addProperty("stop_time", timeFormat.format(end(list.get(list.size() - 1))));
            o.addProperty("duration", str(list.get(0), "duration"));
        }
        o.addProperty("mtime", str(c, "ctime"));
        JsonObject t = users.get(str(c, "teacher_jid"));
        JsonObject teacher = new JsonObject();
        for (String key : new String[]{"jid", "user_role", "avatar", "nickname", "gender", "star", "ctime"}) {
            teacher.addProperty(key, str(t, key));
        }
        o.add("teacher_info", teacher);
        return o;
    }

    private JsonObject roomInfo(JsonObject room) {
        JsonObject c = classes.get(str(room, "class_id"));
        JsonObject o = copy(room, new JsonObject(), "room_id", "class_id", "ware_id", "duration", "server_id");
        copy(c, o, "class_jid", "course_id", "ctime");
        o.addProperty("jid", str(c, "teacher_jid"));
        o.addProperty("start_time", timeFormat.format(start(room)));
        long now = System.currentTimeMillis();
        o.addProperty("room_state", now >= end(room) ? "-1" : now >= start(room) ? "5" : "2");
        o.addProperty("mtime", str(c, "ctime"));
        return o;
    }

    private JsonObject courseInfo(JsonObject course) {
        JsonObject o = copy(course, new JsonObject(), "course_id", "course_name", "course_desc", "course_level", "desc_user",
                "desc_target", "state", "ctime");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject w : wares.values()) {
            if (str(w, "course_id").equals(str(course, "course_id"))) {
                list.add(w);
            }
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Integer.compare(a.get("ware_order").getAsInt(), b.get("ware_order").getAsInt());
            }
        });
        JsonArray array = new JsonArray();
        for (JsonObject w : list) {
            array.add(w.deepCopy());
        }
        o.addProperty("ware_count", String.valueOf(list.size()));
        o.add("ware_list", array);
        return o;
    }

    private List<JsonObject> students(String classId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : users.values()) {
            if (!classId.isEmpty() && str(u, "class_id").equals(classId) && u.get("user_role").getAsInt() == 0) {
                list.add(u);
            }
        }
        return list;
    }

    private List<JsonObject> classRooms(String classId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject room : sorted(rooms.values())) {
            if (!classId.isEmpty() && str(room, "class_id").equals(classId)) {
                list.add(room);
            }
        }
        return list;
    }

    private static List<JsonObject> sorted(Iterable<JsonObject> all) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject room : all) {
            list.add(room);
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(a.get("start_minutes").getAsLong(), b.get("start_minutes").getAsLong());
            }
        });
        return list;
    }

    private long start(JsonObject room) {
        return base + room.get("start_minutes").getAsLong() * 60000;
    }

    private long end(JsonObject room) {
        return start(room) + room.get("duration").getAsLong() * 1000;
    }

    private boolean ended(JsonObject room) {
        return end(room) <= System.currentTimeMillis();
    }

    private int roomStars(String jidAndRoom) {
        int sum = 0;
        for (Map.Entry<String, Integer> e : stars.entrySet()) {
            if (e.getKey().startsWith(jidAndRoom + "|")) {
                sum += e.getValue();
            }
        }
        return sum;
    }

    private JsonObject byMobile(String mobile) {
        for (JsonObject u : users.values()) {
            if (str(u, "mobile").equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    /** The signed-in user (X-Qudian-Jid); failStatus 200 answers ret "fail", anything else an HTTP error. */
    private JsonObject caller(Req q, int failStatus) {
        JsonObject u = q.jid == null ? null : users.get(q.jid);
        if (u == null) {
            throw new Fail(failStatus, 40304, "认证失败，没有访问权限", null);
        }
        return u;
    }

    private JsonObject teacher(Req q) {
        JsonObject u = caller(q, 200);
        if (u.get("user_role").getAsInt() != 1) {
            throw new Fail(40302, "没有访问权限");
        }
        return u;
    }

    private JsonObject userArg(Req q, String name) {
        JsonObject u = users.get(arg(q, name));
        if (u == null) {
            throw new Fail(40402, "用户信息不存在");
        }
        return u;
    }

    /** A room by room_id or final_room_id (the app sends either). */
    private JsonObject room(String id) {
        for (JsonObject room : rooms.values()) {
            if (str(room, "room_id").equals(id) || str(room, "final_room_id").equals(id)) {
                return room;
            }
        }
        return null;
    }

    private JsonObject roomArg(Req q) {
        JsonObject room = room(arg(q, "room_id"));
        if (room == null) {
            throw new Fail(40401, "指定的资源不存在");
        }
        return room;
    }

    private JsonObject courseArg(Req q) {
        JsonObject c = courses.get(arg(q, "course_id"));
        if (c == null) {
            throw new Fail(40401, "指定的资源不存在");
        }
        return c;
    }

    /** A parameter from the query string or, failing that, from the JSON body; "" when absent. */
    private static String arg(Req q, String name) {
        if (q.query.containsKey(name)) {
            return q.query.get(name);
        }
        JsonElement e = q.json.get(name);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static long longArg(Req q, String name) {
        try {
            return Long.parseLong(arg(q, name));
        } catch (NumberFormatException e) {
            throw new Fail(40001, "参数无效");
        }
    }

    private static boolean newer(String version, String installed) {
        String[] a = version.split("\\.");
        String[] b = installed.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ret", "ok");
        return o;
    }

    private static JsonObject with(JsonObject o, String key, JsonElement value) {
        o.add(key, value);
        return o;
    }

    private static JsonObject copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) {
            if (from != null && from.has(key)) {
                to.add(key, from.get(key).deepCopy());
            }
        }
        return to;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] bytes) {
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The ware's zip: html/index.html in the clear and html/ware.js.rc4, RC4-encrypted with the UTF-8
     * bytes of rc4_secret. Fixed entry times keep the bytes, and so the MD5 in download_url, stable.
     */
    private static byte[] courseware(JsonObject w) throws IOException {
        JsonObject content = copy(w, new JsonObject(), "ware_id", "ware_name", "ware_desc");
        JsonArray pages = new JsonArray();
        for (int i = 1; i <= w.get("ware_page").getAsInt(); i++) {
            pages.add("Page " + i + ": " + str(w, "ware_desc"));
        }
        content.add("pages", pages);
        String index = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Lesson " + str(w, "ware_order")
                + "</title><script src=\"ware.js\"></script></head>\n<body><h1 id=\"title\"></h1><div id=\"page\"></div>\n"
                + "<script>document.getElementById('title').textContent = ware.ware_name; showPage(0);</script></body></html>\n";
        String js = "var ware = " + content + ";\nfunction showPage(i) { document.getElementById('page').textContent = ware.pages[i]; }\n";
        byte[] encrypted;
        try {
            Cipher rc4 = Cipher.getInstance("ARCFOUR");
            rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(str(w, "rc4_secret").getBytes(StandardCharsets.UTF_8), "ARCFOUR"));
            encrypted = rc4.doFinal(js.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        String[] names = {"html/index.html", "html/ware.js.rc4"};
        byte[][] bodies = {index.getBytes(StandardCharsets.UTF_8), encrypted};
        for (int i = 0; i < names.length; i++) {
            ZipEntry entry = new ZipEntry(names[i]);
            entry.setTimeLocal(LocalDateTime.of(2024, 1, 1, 0, 0));
            zip.putNextEntry(entry);
            zip.write(bodies[i]);
            zip.closeEntry();
        }
        zip.close();
        return out.toByteArray();
    }

    synchronized String authCode(String mobile) {
        return authCodes.get(mobile);
    }

    synchronized String sessionDevice(String jid) {
        Session s = sessions.get(jid);
        return s == null ? null : s.deviceId;
    }

    synchronized JsonObject user(String jid) {
        JsonObject u = users.get(jid);
        return u == null ? null : u.deepCopy();
    }

    synchronized boolean attended(String jid, String roomId) {
        return attendance.contains(jid + "|" + str(room(roomId), "room_id"));
    }

    synchronized Long onlineTime(String jid, String roomId) {
        return onlineTimes.get(jid + "|" + str(room(roomId), "room_id"));
    }

    synchronized List<JsonObject> interactionVideos() {
        return new ArrayList<>(videos);
    }

    synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }
}
