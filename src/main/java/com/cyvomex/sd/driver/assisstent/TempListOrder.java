/*
 * Holds one order's summary for display: taxi and customer names, start and end place names,
 * service id, price, and a date split into year, month, day and time strings.
 */
package com.cyvomex.sd.driver.assisstent;

public class TempListOrder {
    public double Price;
    public int ServicesID;
    public String CustomerName;
    public String TaxiName;
    public String LocationNameBegin;
    public String LocationNameEnd;
    public String Year,Month,Day,Time;

    /**
     * The parameter order differs from the field order: the taxi name comes first and time is
     * passed before day, so callers must follow this exact sequence.
     */
    public TempListOrder(String nameTaxi,String locationNameBegin,String locationNameEnd,int serId,double price,String customerName ,String year,String month,String time,String day){
        super();
        TaxiName=nameTaxi;
        LocationNameBegin=locationNameBegin;
        LocationNameEnd=locationNameEnd;
        ServicesID=serId;
        Price=price;
        CustomerName=customerName;
        Year=year;
        Month=month;
        Day=day;
        Time=time;

    }
}
