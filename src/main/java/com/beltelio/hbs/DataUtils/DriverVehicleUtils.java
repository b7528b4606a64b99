/*
 * Carries a driver or vehicle record that can travel between Android components as a Parcelable.
 * writeToParcel writes eleven string fields in a fixed order, and the private Parcel constructor,
 * reached through CREATOR, reads them back in that same order. Vehicle_Icon is not written, so any
 * copy rebuilt from a parcel has a null icon.
 */
package com.beltelio.hbs.DataUtils;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class DriverVehicleUtils implements Parcelable {

    private String User_Id, Latitude, Longitude, Commission_Block, Available, Vehicle_Brand, Brand_Model, Vehicle_Reg_Number,
            Profile_Image, User_Name, Vehicle_Id;
    /**
     * This Bitmap is never parcelled, so it exists only on the instance where setVehicle_Icon was
     * called.
     */
    private Bitmap Vehicle_Icon;

    /**
     * Leaves every field null, for building an instance through the setters.
     */
    public DriverVehicleUtils() {
    }

    /**
     * Reads must match the order in writeToParcel exactly. Adding or moving a field in only one of
     * the two shifts every later value into the wrong field.
     */
    private DriverVehicleUtils(Parcel in) {
        User_Id = in.readString();
        Latitude = in.readString();
        Longitude = in.readString();
        Commission_Block = in.readString();
        Available = in.readString();
        Vehicle_Brand = in.readString();
        Brand_Model = in.readString();
        Vehicle_Reg_Number = in.readString();
        Profile_Image = in.readString();
        User_Name = in.readString();
        Vehicle_Id = in.readString();
    }

    /**
     * Android unparcels through this static CREATOR field, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<DriverVehicleUtils> CREATOR = new Creator<DriverVehicleUtils>() {
        @Override
        public DriverVehicleUtils createFromParcel(Parcel in) {
            return new DriverVehicleUtils(in);
        }

        @Override
        public DriverVehicleUtils[] newArray(int size) {
            // Returns an array of nulls sized as requested. Entries are filled separately by the
            // framework.
            return new DriverVehicleUtils[size];
        }
    };

    public String getUser_Id() {
        return User_Id;
    }

    public void setUser_Id(String User_Id) {
        this.User_Id = User_Id;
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

    public Bitmap getVehicle_Icon() {
        return Vehicle_Icon;
    }

    public void setVehicle_Icon(Bitmap vehicle_Icon) {
        Vehicle_Icon = vehicle_Icon;
    }

    public String getCommission_Block() {
        return Commission_Block;
    }

    public void setCommission_Block(String Commission_Block) {
        this.Commission_Block = Commission_Block;
    }

    @Override
    public int describeContents() {
        // 0 states that no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * The write order is the wire format the constructor reads. Vehicle_Icon is left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(User_Id);
        dest.writeString(Latitude);
        dest.writeString(Longitude);
        dest.writeString(Commission_Block);
        dest.writeString(Available);
        dest.writeString(Vehicle_Brand);
        dest.writeString(Brand_Model);
        dest.writeString(Vehicle_Reg_Number);
        dest.writeString(Profile_Image);
        dest.writeString(User_Name);
        dest.writeString(Vehicle_Id);
    }

    public String getAvailable() {
        return Available;
    }

    public void setAvailable(String available) {
        Available = available;
    }

    public String getVehicle_Brand() {
        return Vehicle_Brand;
    }

    public void setVehicle_Brand(String vehicle_Brand) {
        Vehicle_Brand = vehicle_Brand;
    }

    public String getProfile_Image() {
        return Profile_Image;
    }

    public void setProfile_Image(String profile_Image) {
        Profile_Image = profile_Image;
    }

    public String getVehicle_Reg_Number() {
        return Vehicle_Reg_Number;
    }

    public void setVehicle_Reg_Number(String vehicle_Reg_Number) {
        Vehicle_Reg_Number = vehicle_Reg_Number;
    }

    public String getBrand_Model() {
        return Brand_Model;
    }

    public void setBrand_Model(String brand_Model) {
        Brand_Model = brand_Model;
    }

    public String getUser_Name() {
        return User_Name;
    }

    public void setUser_Name(String user_Name) {
        User_Name = user_Name;
    }

    public String getVehicle_Id() {
        return Vehicle_Id;
    }

    public void setVehicle_Id(String vehicle_Id) {
        Vehicle_Id = vehicle_Id;
    }
}
