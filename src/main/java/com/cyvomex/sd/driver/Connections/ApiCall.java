package com.cyvomex.sd.driver.Connections;

public class ApiCall {
    public static String IP = "backend.example";
    /**
     * Every HTTP task builds its URL by appending its action name here.
     */
    public static String ipAddress = "https://backend.example:8443/TaxiBackEnd/WaselDriver?action=";
}
