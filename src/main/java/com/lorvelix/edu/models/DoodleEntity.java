/*
 * One drawing point: type, coordinates, optional pen size, a 0xrrggbb color string and a timestamp
 * in seconds taken at construction. The int constructor turns a packed color int into that string,
 * and toHexIntValue reads such a string back into an int.
 */
package com.lorvelix.edu.models;

import com.lorvelix.log.CommonLogger;

public class DoodleEntity {

    public String type;

    public float x;

    public float y;

    public Float size;                 //画笔大小

    public String color;               //画笔颜色

    public DoodleEntity() {

    }

    /**
     * A color of -1 skips the conversion and leaves color null.
     */
    public DoodleEntity(String type, float x, float y, int color) {
        this.type = type;
        this.x = x;
        this.y = y;
        // E.g. 1700000000123 ms becomes "1.700000000123E9", as Double.toString uses exponent form
        // at this size.
        time = String.valueOf( (double)System.currentTimeMillis() / 1000);
        if (color != -1) {
            CommonLogger.d("Doodle", "DoodleEntity====>color:" + color);
            this.color = transformColor(color);
            CommonLogger.d("Doodle", "DoodleEntity====>this color:" + this.color);
        }
    }

    public DoodleEntity(String type, float x, float y, String color) {
        this.type = type;
        this.x = x;
        this.y = y;
        time = String.valueOf( (double)System.currentTimeMillis() / 1000);
        this.color = color;
    }

    private String time;

    @Override
    public String toString() {
        return "DoodleEntity [type=" + type + ", x=" + x + ", y=" + y + ", time=" + time + ", color=" + color + "]";
    }

    /**
     * Drops the top byte; e.g. 0xFF3366CC gives "0x3366cc".
     */
    private String transformColor(int color) {
        String r = toHexValue((color & 0xff0000) >> 16);
        String g = toHexValue((color & 0x00ff00) >> 8);
        String b = toHexValue(color & 0x0000ff);

        return "0x" + r + g + b;     //0xrrggbb
    }

    /**
     * Pads to two digits, so 5 becomes "05".
     */
    private String toHexValue(int nVal) {
        StringBuilder des = new StringBuilder(Integer.toHexString(nVal & 0xFF));
        while (des.length() < 2)
            des.insert(0, "0");
        return des.toString().toLowerCase();
    }

    /**
     * Drops the first two characters and parses the rest as hex, e.g. "0x3366cc" gives 3368652;
     * two or fewer characters, or non-hex digits, throw.
     */
    public int toHexIntValue(String color) {
        int value = 0;
        String colorValue = color.substring(2);
        value = Integer.parseInt(colorValue,16);
        return value;
    }
}
