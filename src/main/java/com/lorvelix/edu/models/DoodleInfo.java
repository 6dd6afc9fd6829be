/*
 * Wraps a list of doodle points; the constructor stores the given list itself, not a copy.
 */
package com.lorvelix.edu.models;

import java.util.List;

//存储涂鸦数据的类，要传输到校波的对象
public class DoodleInfo {
    
    public List<DoodleEntity> points;           //用于保存涂鸦的点

    public DoodleInfo() {
    }

    public DoodleInfo(List<DoodleEntity> list) {
        this.points = list;
    }
}
