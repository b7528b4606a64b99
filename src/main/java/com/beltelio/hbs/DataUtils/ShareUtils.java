/*
 * A bean with a getter and setter per field and no logic. Nothing checks which fields apply to an
 * offer and which to a leg, so callers must fill and read the right set.
 */
package com.beltelio.hbs.DataUtils;

import java.util.ArrayList;

/**
 * Holds either one share-ride offer (with its legs) or one leg of an offer. Every field is a
 * String that stays null until set.
 */
public class ShareUtils {

    /**
     * Dates, times and seat counts are kept as the exact strings that were set. Parse them before
     * comparing or doing arithmetic.
     */
    private String Share_Ride_Id, Start_Date, Start_Time, Start_Address, Stop_Address, Book_Seats, Seats_Offer, Latitude, Longitude, Address;
    /**
     * Starts as an empty list rather than null, so a fresh object's legs can be iterated without a
     * check.
     */
    private ArrayList<ShareUtils> LegsList = new ArrayList<>();

    public String getShare_Ride_Id() {
        return Share_Ride_Id;
    }

    public void setShare_Ride_Id(String share_Ride_Id) {
        Share_Ride_Id = share_Ride_Id;
    }

    public String getStart_Date() {
        return Start_Date;
    }

    public void setStart_Date(String start_Date) {
        Start_Date = start_Date;
    }

    public String getStart_Time() {
        return Start_Time;
    }

    public void setStart_Time(String start_Time) {
        Start_Time = start_Time;
    }

    public String getStart_Address() {
        return Start_Address;
    }

    public void setStart_Address(String start_Address) {
        Start_Address = start_Address;
    }

    public String getStop_Address() {
        return Stop_Address;
    }

    public void setStop_Address(String stop_Address) {
        Stop_Address = stop_Address;
    }

    public String getBook_Seats() {
        return Book_Seats;
    }

    public void setBook_Seats(String book_Seats) {
        Book_Seats = book_Seats;
    }

    public String getSeats_Offer() {
        return Seats_Offer;
    }

    public void setSeats_Offer(String seats_Offer) {
        Seats_Offer = seats_Offer;
    }

    public String getLatitude() {
        return Latitude;
    }

    public void setLatitude(String latitude) {
        Latitude = latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public void setLongitude(String longitude) {
        Longitude = longitude;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    /** The stops of an offer, each a ShareUtils with Latitude, Longitude and Address. */
    public ArrayList<ShareUtils> getLegsList() {
        // Returns the held list itself, not a copy, so adding to it changes this object's legs.
        return LegsList;
    }

    /**
     * Stores the given reference as it is, so later changes to that list show here, and passing
     * null makes getLegsList return null.
     */
    public void setLegsList(ArrayList<ShareUtils> legsList) {
        LegsList = legsList;
    }

}
