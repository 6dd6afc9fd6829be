/*
 * Holds a recording's name, path and poster; the constructor takes name before path.
 */
package com.lorvelix.edu.models;

public class RecordResult {
    private String path;
    private String name;
    private String poster;

    public RecordResult(String name, String path, String poster) {
        this.name = name;
        this.path = path;
        this.poster = poster;
    }
}
