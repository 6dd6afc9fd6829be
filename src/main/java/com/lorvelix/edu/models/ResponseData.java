/*
 * Builds a response that carries an environment string.
 */
package com.lorvelix.edu.models;

/**
 * // 返回需要封装的数据
 */

public class ResponseData {
    // 根据房间里的环境，来填充实体的值
    public String environment;

    /**
     * Owns one instance made up front; create returns that same object every time, so later
     * setEnvironment calls still change it.
     */
    public static class Builder {
        private ResponseData data = new ResponseData();

        public ResponseData create() {
            return data;
        }

        public Builder setEnvironment(String environment) {
            data.environment = environment;
            return this;
        }

    }

}
