/*
 * Pairs a code with a message, both set by the sole constructor.
 */
package com.lorvelix.edu.models;

/**
 * // 统一数据封装
 */

public class UnifiedData {
    public UnifiedData(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String code;
    public String message;
}
