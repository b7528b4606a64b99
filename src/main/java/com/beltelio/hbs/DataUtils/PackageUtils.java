/*
 * Holds nine string values describing a package, each with one getter and one setter, all null
 * until set.
 */
package com.beltelio.hbs.DataUtils;

public class PackageUtils {

    /**
     * Price, Km, Time and the two additional-price fields are strings with no unit stored. Any
     * fare arithmetic must parse them, and callers must know the units.
     */
    private String Package_Id, Package_Name, Price, Km, Time, Additional_Km_Price, Additional_Minute_Price, Remark, Package_Type;

    public String getPackage_Id() {
        return Package_Id;
    }

    public void setPackage_Id(String package_Id) {
        Package_Id = package_Id;
    }

    public String getPackage_Name() {
        return Package_Name;
    }

    public void setPackage_Name(String package_Name) {
        Package_Name = package_Name;
    }

    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public String getKm() {
        return Km;
    }

    public void setKm(String km) {
        Km = km;
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String time) {
        Time = time;
    }

    /**
     * The per-km and per-minute extra prices are independent fields. Nothing here applies them to
     * Km or Time.
     */
    public String getAdditional_Km_Price() {
        return Additional_Km_Price;
    }

    public void setAdditional_Km_Price(String additional_Km_Price) {
        Additional_Km_Price = additional_Km_Price;
    }

    public String getAdditional_Minute_Price() {
        return Additional_Minute_Price;
    }

    public void setAdditional_Minute_Price(String additional_Minute_Price) {
        Additional_Minute_Price = additional_Minute_Price;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public String getPackage_Type() {
        return Package_Type;
    }

    public void setPackage_Type(String package_Type) {
        Package_Type = package_Type;
    }
}
