/*
 * Message carrying only the fixed action init, with no body.
 */
package com.lorvelix.edu.models;

/**
 * // 初始化
 */

public class InitData {
    public String action = "init";
}
