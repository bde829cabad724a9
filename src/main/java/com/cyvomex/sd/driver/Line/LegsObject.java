/*
 * One leg of a route, holding its list of steps.
 */
package com.cyvomex.sd.driver.Line;

import java.util.List;

public class LegsObject {
    private List<StepsObject> steps;

    public List<StepsObject> getSteps() {
        return steps;
    }
}
