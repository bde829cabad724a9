/*
 * Holds a step's polyline as its points string.
 */
package com.cyvomex.sd.driver.Line;

public class PolylineObject {
    private String points;

    public String getPoints() {
        return points;
    }
}
