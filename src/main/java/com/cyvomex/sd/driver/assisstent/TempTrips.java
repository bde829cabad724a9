/*
 * Describes one trip order: customer, start and end coordinates and names, price, distance, costs,
 * phone and notes. An instance also collects orders, because setListOrder builds new TempTrips
 * entries into its listOrder and getListOrder hands that list out. Two static bitmaps hold the
 * customer and driver profile images for the whole process.
 */
package com.cyvomex.sd.driver.assisstent;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class TempTrips {
    public int OrderID,CustomerID,ServiceID,CostKm;
    public double LatitudeBegin,LongitudeBegin,LatitudeEnd,LongitudeEnd,Price,Distance,Cost;
    public String LocationNameBegin,LocationNameEnd,CustomerName,Rang;
    public String ImageProFile,Phone,TaxiName;
    public String Noting;
    /**
     * These are static, so setting either image replaces it for every reader in the process.
     */
    public static Bitmap proFileCustomer;
    public static Bitmap proFileDriver;

    /**
     * Takes its arguments in the same order as the full constructor, with Rang before Cost, and
     * appends a new entry; duplicate entries are kept.
     */
    public void setListOrder(int orderID, int customerID, double latitudeBegin, double longitudeBegin, double latitudeEnd, double longitudeEnd, String locationNameBegin, String locationNameEnd ,double price , double distance,String phone,int costKm,int ServiceID,String customerName,String ImageProFile,String Noting,String TaxiName,String Rang, double Cost   ) {
        listOrder.add(new TempTrips(orderID,customerID,latitudeBegin,longitudeBegin,latitudeEnd,longitudeEnd,locationNameBegin,locationNameEnd,price,distance,phone,costKm,ServiceID,customerName,ImageProFile,Noting, TaxiName,Rang,Cost));
    }

    public ArrayList<TempTrips> getListOrder() {
        // Returns the live list rather than a copy, so callers' changes show up in this instance.
        return listOrder;
    }

    /**
     * Every instance, including one built by the full constructor, starts with its own empty list.
     */
    public ArrayList<TempTrips> listOrder=new ArrayList<TempTrips>();

    public TempTrips(){
    }
    public TempTrips(int orderID, int customerID, double latitudeBegin, double longitudeBegin, double latitudeEnd, double longitudeEnd, String locationNameBegin, String locationNameEnd ,double price , double distance,String phone,int costKm,int ServiceID,String customerName,String ImageProFile,String Noting,String TaxiName ,String Rang, double Cost  ){
        OrderID=orderID;
        CustomerID=customerID;
        LatitudeBegin=latitudeBegin;
        LongitudeBegin=longitudeBegin;
        LatitudeEnd= latitudeEnd;
        LongitudeEnd=longitudeEnd;
        LocationNameBegin=locationNameBegin;
        LocationNameEnd=locationNameEnd;
        Price=price;
        Distance=distance;
        Phone=phone;
        CostKm=costKm;
        this.ServiceID=ServiceID;
        this.CustomerName=customerName;
        this.ImageProFile=ImageProFile;
        this.Noting=Noting;
        this.TaxiName=TaxiName;
        this.Rang=Rang;
        this.Cost=Cost;
    }
}
