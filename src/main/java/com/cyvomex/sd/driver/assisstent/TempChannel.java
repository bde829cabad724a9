/*
 * Holds a car's number, status text and car name, all set once by the constructor.
 */
package com.cyvomex.sd.driver.assisstent;

public class TempChannel {
    public int CarNumber;
    public String Status;
    public String CarName;
    public TempChannel(int number, String status, String carName){
        CarNumber=number;
        Status=status;
        CarName=carName;
    }
}
