package com.lorvelix.edu.models;

/**
 * {
 * "action": "student_answer",  //老师回复学生的口说结果
 * "body": {
 * "score": 11,        //客观题固定是100
 * "jid": "student@chat.example"   //学生的jid
 * }
 * }
 */

public class ReplyResult {


    /**
     * action : student_answer
     * body : {"score":11,"jid":"student@chat.example"}
     */

    public String action;
    public Result body;

    /**
     * Inner, non-static class filled when the outer message is parsed.
     */
    public class Result {
        public int score;
        public String jid;
    }
}
