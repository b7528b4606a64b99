/*
 * Holds seven string values with one getter and one setter each. Nothing is validated or parsed,
 * so every field is null until set.
 */
package com.beltelio.hbs.DataUtils;

public class CodeUtils {

    /**
     * The coordinates and the amount are strings too, so callers must do their own numeric parsing
     * and handle null.
     */
    private String Code, Discount_Id, Discount_Latitude, Discount_Longitude, Discount_Address, Discount_Description, Dis_Amount;

    public String getDiscount_Latitude() {
        return Discount_Latitude;
    }

    public void setDiscount_Latitude(String discount_Latitude) {
        Discount_Latitude = discount_Latitude;
    }

    public String getDiscount_Longitude() {
        return Discount_Longitude;
    }

    public void setDiscount_Longitude(String discount_Longitude) {
        Discount_Longitude = discount_Longitude;
    }

    public String getDiscount_Address() {
        return Discount_Address;
    }

    public void setDiscount_Address(String discount_Address) {
        Discount_Address = discount_Address;
    }

    public String getDiscount_Description() {
        return Discount_Description;
    }

    public void setDiscount_Description(String discount_Description) {
        Discount_Description = discount_Description;
    }

    public String getCode() {
        return Code;
    }

    /**
     * The parameter has the same name as the field, so the setter assigns through this. Renaming
     * it to match other setters would need the same care.
     */
    public void setCode(String Code) {
        this.Code = Code;
    }

    public String getDis_Amount() {
        return Dis_Amount;
    }

    public void setDis_Amount(String Dis_Amount) {
        this.Dis_Amount = Dis_Amount;
    }

    public String getDiscount_Id() {
        return Discount_Id;
    }

    public void setDiscount_Id(String Discount_Id) {
        this.Discount_Id = Discount_Id;
    }

}
