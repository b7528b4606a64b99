/*
 * A getter/setter bean with no validation. Each value is returned exactly as it was stored.
 */
package com.beltelio.hbs.DataUtils;

/**
 * Holds one vehicle type: its id, tariff and three icon URLs. Every field stays null until set.
 */
public class VehicleUtils {

    /**
     * No method links Tariff_Id to Vehicle_Id or chooses among the three icons. Each getter
     * returns only its own field, or null if its setter was never called.
     */
    private String Vehicle_Id, Tariff_Id, Vehicle_Icon, Vehicle_Icon_Busy, Vehicle_Available_Icon;

    public String getVehicle_Id() {
        return Vehicle_Id;
    }

    public void setVehicle_Id(String vehicle_Id) {
        Vehicle_Id = vehicle_Id;
    }

    public String getTariff_Id() {
        return Tariff_Id;
    }

    public void setTariff_Id(String tariff_Id) {
        Tariff_Id = tariff_Id;
    }

    public String getVehicle_Icon() {
        return Vehicle_Icon;
    }

    public void setVehicle_Icon(String vehicle_Icon) {
        Vehicle_Icon = vehicle_Icon;
    }

    public String getVehicle_Icon_Busy() {
        return Vehicle_Icon_Busy;
    }

    public void setVehicle_Icon_Busy(String vehicle_Icon_Busy) {
        Vehicle_Icon_Busy = vehicle_Icon_Busy;
    }

    public String getVehicle_Available_Icon() {
        return Vehicle_Available_Icon;
    }

    public void setVehicle_Available_Icon(String vehicle_Available_Icon) {
        Vehicle_Available_Icon = vehicle_Available_Icon;
    }

}
