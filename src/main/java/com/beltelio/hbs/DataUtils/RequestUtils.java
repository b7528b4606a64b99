/*
 * Holds nine string values for one request, each with one getter and one setter, none checked or
 * converted.
 */
package com.beltelio.hbs.DataUtils;

public class RequestUtils {

    /**
     * Start_Time and Stop_Time are free strings. Nothing enforces a format or that the stop comes
     * after the start.
     */
    private String Request_Id, Pick_Locations, Drop_Locations, Estimated_Price, Payment_Type, Start_Time, Stop_Time, Ride_Code, Open_Type;

    public String getRequest_Id() {
        return Request_Id;
    }

    public void setRequest_Id(String request_Id) {
        Request_Id = request_Id;
    }

    public String getPick_Locations() {
        return Pick_Locations;
    }

    public void setPick_Locations(String pick_Locations) {
        Pick_Locations = pick_Locations;
    }

    public String getDrop_Locations() {
        return Drop_Locations;
    }

    public void setDrop_Locations(String drop_Locations) {
        Drop_Locations = drop_Locations;
    }

    public String getEstimated_Price() {
        return Estimated_Price;
    }

    public void setEstimated_Price(String estimated_Price) {
        Estimated_Price = estimated_Price;
    }

    public String getPayment_Type() {
        return Payment_Type;
    }

    public void setPayment_Type(String payment_Type) {
        Payment_Type = payment_Type;
    }

    public String getStart_Time() {
        return Start_Time;
    }

    public void setStart_Time(String start_Time) {
        Start_Time = start_Time;
    }

    public String getStop_Time() {
        return Stop_Time;
    }

    public void setStop_Time(String stop_Time) {
        Stop_Time = stop_Time;
    }

    public String getRide_Code() {
        return Ride_Code;
    }

    /**
     * Ride_Code and Open_Type use parameters named like their fields, so the assignments go
     * through this.
     */
    public void setRide_Code(String Ride_Code) {
        this.Ride_Code = Ride_Code;
    }

    public String getOpen_Type() {
        return Open_Type;
    }

    public void setOpen_Type(String Open_Type) {
        this.Open_Type = Open_Type;
    }

}
