/*
 * Builds a get_cur_page message whose body names the target jid.
 */
package com.lorvelix.edu.models;

/**
 * // 获取当前页面的数据，老师无需发送
 */

public class GetPageData {
    public String action = "get_cur_page";
    public Body body;

    /**
     * Always attaches a new Body, so the returned object's body is never null.
     */
    public static GetPageData create(String jid) {
        GetPageData ret = new GetPageData();
        ret.body = new Body();
        ret.body.jid = jid;

        return ret;
    }

    public static class Body {
        //目标用户jid，为空则是全体（即老师无需发）
        String jid;
    }
}
