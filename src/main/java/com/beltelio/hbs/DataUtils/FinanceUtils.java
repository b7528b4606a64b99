/*
 * Holds seven string values for one finance entry, with one getter and one setter each and no
 * validation.
 */
package com.beltelio.hbs.DataUtils;

public class FinanceUtils {

    /**
     * Amount and Amount_Sign are stored separately, and nothing here combines them into a signed
     * number. Date is a String, not a date type.
     */
    private String Amount, Amount_Sign, Descriptions, Finance_Id, Date, Ride_Id, Share_Meter_Id;

    public String getDate() {
        return Date;
    }

    public void setDate(String Date) {
        this.Date = Date;
    }

    public String getDescriptions() {
        return Descriptions;
    }

    public void setDescriptions(String Descriptions) {
        this.Descriptions = Descriptions;
    }

    public String getAmount() {
        return Amount;
    }

    public void setAmount(String Amount) {
        this.Amount = Amount;
    }

    public String getAmount_Sign() {
        return Amount_Sign;
    }

    public void setAmount_Sign(String Amount_Sign) {
        this.Amount_Sign = Amount_Sign;
    }

    public String getFinance_Id() {
        return Finance_Id;
    }

    public void setFinance_Id(String Finance_Id) {
        this.Finance_Id = Finance_Id;
    }

    public String getRide_Id() {
        return Ride_Id;
    }

    public void setRide_Id(String Ride_Id) {
        this.Ride_Id = Ride_Id;
    }

    public String getShare_Meter_Id() {
        return Share_Meter_Id;
    }

    public void setShare_Meter_Id(String share_Meter_Id) {
        Share_Meter_Id = share_Meter_Id;
    }
}
