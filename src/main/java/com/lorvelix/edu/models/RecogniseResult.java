/*
 * Holds a score, optionally with a file path and name; the score-only constructor leaves both
 * null.
 */
package com.lorvelix.edu.models;

public class RecogniseResult {
    public int score;
    public String path;
    public String name;

    public RecogniseResult(int score) {
        this.score = score;
    }

    public RecogniseResult(int score, String path, String name) {
        this.score = score;
        this.path = path;
        this.name = name;
    }
}
