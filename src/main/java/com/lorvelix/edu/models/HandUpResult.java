package com.lorvelix.edu.models;

/**
 * 学生要求发言结果
 * 举手结果
 * {
    "action": "student_wait_speak",
    "body": {
        "wait_sec": 10   #回复老师你要等待的时间，单位：秒
    }
 */

public class HandUpResult {
    /**
     * action : student_wait_speak
     * body : {"wait_sec":10}
     */

    public String action;
    /**
     * Nested body mirrors the JSON, so wait_sec keeps the snake_case key name.
     */
    public Body body;

    /**
     * Inner, non-static class; Gson fills it when it parses the outer object.
     */
    public class Body {
        /**
         * wait_sec : 10
         */

        public int wait_sec;
    }
}
