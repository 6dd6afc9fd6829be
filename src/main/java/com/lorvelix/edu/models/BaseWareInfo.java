/*
 * Serializable base holding a courseware type flag and course level.
 */
package com.lorvelix.edu.models;

import java.io.Serializable;

public class BaseWareInfo implements Serializable {

    public int type;      // 1是课件，0代表逃课(兼容老接口)
    public String courseLevel;

}
