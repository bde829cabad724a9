/*
 * One route of the directions data, holding its list of legs.
 */
package com.cyvomex.sd.driver.Line;

import java.util.List;

public class RouteObject {
    private List<LegsObject> legs;

    public List<LegsObject> getLegs() {
        return legs;
    }
}
