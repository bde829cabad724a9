/*
 * Top of the parsed directions data: a list of routes and a status string.
 */
package com.cyvomex.sd.driver.Line;

import java.util.List;

public class DirectionObject {
    private List<RouteObject> routes;
    private String status;

    public List<RouteObject> getRoutes() {
        return routes;
    }

    public String getStatus() {
        return status;
    }
}
