/*
 * One step of a leg, holding the polyline for that step.
 */
package com.cyvomex.sd.driver.Line;

public class StepsObject {
    private PolylineObject polyline;

    public PolylineObject getPolyline() {
        return polyline;
    }
}
