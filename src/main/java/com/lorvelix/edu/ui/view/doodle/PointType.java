/*
 * Names the two kinds of stroke point and the type string recorded for each.
 */
package com.lorvelix.edu.ui.view.doodle;

public enum PointType {
    DOWN("startPoint"),
    MOVE("moveToPoint");

    private String type;

    PointType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
