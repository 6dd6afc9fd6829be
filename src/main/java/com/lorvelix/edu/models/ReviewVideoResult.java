package com.lorvelix.edu.models;

/**
 * "action": "student_show_video",  //显示视频的名字
 * "body": {
 * "img": "http://xxxx",     //背景图
 * "text": "授课动画",  //视频的名字
 * "video": "http://"     //视频路径
 * }
 */

public class ReviewVideoResult {

    /**
     * action : student_show_video
     * body : {"img":"http://xxxx","text":"授课动画","video":"http://"}
     */

    public String action;
    /**
     * Tells a student to show a video, with its poster image and title.
     */
    public Body body;

    public class Body {
        /**
         * img : http://xxxx
         * text : 授课动画
         * video : http://
         */

        public String img;
        public String text;
        public String video;
    }
}
