/*
 * Builds a directions request URL by appending origin, destination and a fixed key parameter to
 * the base address; the strings are joined as given.
 */
package com.cyvomex.sd.driver.Line;

import com.cyvomex.sd.driver.Connections.ApiCall;

public class Helper {

  public static String getUrl(String lat, String lng, String destLat, String destLng) {

        return ApiCall.directionsAddress + "?origin=" + lat + "," +
                lng +
                "&destination=" + destLat + "," + destLng +
                "&key=" + "YOUR_API_KEY";
    }
}
