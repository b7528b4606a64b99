/*
 * Holds eleven string values for one share-meter entry, with one getter and one setter each.
 * Nothing is parsed or checked, and accessors appear in a different order from the field
 * declaration, so find them by name.
 */
package com.beltelio.hbs.DataUtils;

public class MeterShareUtils {

    /**
     * Payments_Received, Distance and Distance_Price are strings, so any totals or comparisons
     * need parsing by the caller.
     */
    private String Mobile_No, User_Name, Share_Meter_Status, Payments_Received, User_Id,
            Pick_Locations, Distance, Distance_Price, Passenger_Ride_Code, Share_Meter_Id, Share_Request_Id;

    public String getShare_Request_Id() {
        return Share_Request_Id;
    }

    public void setShare_Request_Id(String share_Request_Id) {
        Share_Request_Id = share_Request_Id;
    }

    public String getPick_Locations() {
        return Pick_Locations;
    }

    public void setPick_Locations(String pick_Locations) {
        Pick_Locations = pick_Locations;
    }

    public String getUser_Name() {
        return User_Name;
    }

    public void setUser_Name(String user_Name) {
        User_Name = user_Name;
    }

    public String getMobile_No() {
        return Mobile_No;
    }

    public void setMobile_No(String mobile_No) {
        Mobile_No = mobile_No;
    }

    /**
     * Share_Meter_Id and Share_Request_Id are separate fields, and setting one leaves the other
     * unchanged.
     */
    public String getShare_Meter_Id() {
        return Share_Meter_Id;
    }

    public void setShare_Meter_Id(String share_Meter_Id) {
        Share_Meter_Id = share_Meter_Id;
    }

    public String getPassenger_Ride_Code() {
        return Passenger_Ride_Code;
    }

    public void setPassenger_Ride_Code(String passenger_Ride_Code) {
        Passenger_Ride_Code = passenger_Ride_Code;
    }

    public String getDistance() {
        return Distance;
    }

    public void setDistance(String distance) {
        Distance = distance;
    }

    public String getDistance_Price() {
        return Distance_Price;
    }

    public void setDistance_Price(String distance_Price) {
        Distance_Price = distance_Price;
    }

    /**
     * The status is free text. Callers comparing it must match the exact stored string.
     */
    public String getShare_Meter_Status() {
        return Share_Meter_Status;
    }

    public void setShare_Meter_Status(String share_Meter_Status) {
        Share_Meter_Status = share_Meter_Status;
    }

    public String getPayments_Received() {
        return Payments_Received;
    }

    public void setPayments_Received(String payments_Received) {
        Payments_Received = payments_Received;
    }

    public String getUser_Id() {
        return User_Id;
    }

    /**
     * The parameter shares the field's name, so the assignment must go through this.
     */
    public void setUser_Id(String User_Id) {
        this.User_Id = User_Id;
    }

}
