package com.cyvomex.sd.driver.Connections;

public class ApiCall {
    public static String IP = "backend.example";
    /**
     * Every HTTP task builds its URL by appending its action name here.
     */
    public static String ipAddress = "https://backend.example:8443/TaxiBackEnd/WaselDriver?action=";
    /**
     * The SMS gateway, the directions service and the public-IP lookup the app calls.
     */
    public static String smsAddress = "http://203.0.113.10/BulkSMS/webacc.aspx";
    public static String directionsAddress = "https://maps.googleapis.com/maps/api/directions/json";
    public static String ipLookupAddress = "https://ipinfo.io/ip";
}
