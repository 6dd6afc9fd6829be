/*
 * Describes a recognition item; isWord returns false for a null type rather than throwing.
 */
package com.lorvelix.edu.models;

public class RecogniseInfo {
    public String type;
    public String source;
    public int time;

    public boolean isWord(){
        return "word".equals(type);
    }
}
