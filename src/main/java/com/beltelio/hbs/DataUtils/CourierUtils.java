/*
 * Mutable holder for 28 string fields, grouped by the divider comments into general, collection
 * and delivery sections, each with one getter and one setter. No method checks, converts or
 * combines values, so any field read before it is set returns null.
 */
package com.beltelio.hbs.DataUtils;

public class CourierUtils {

    private String Courier_Id, Courier_Type, Courier_Weight;
    /**
     * Stored apart from Receiver_Name, so setting one never changes the other.
     */
    private String Receiver_Name_Book_Later;
    private String Receiver_Contact, Courier_Remarks;
    /**
     * Distance and price are kept as strings exactly as given. Any arithmetic on them needs
     * parsing by the caller.
     */
    private String Passenger_Name, Passenger_Mobile_No, Estimated_Distance, Estimated_Price;
    /**
     * Drop_Locations and Pick_Locations each hold a single string despite the plural names, so any
     * list format is whatever the caller stores.
     */
    private String Drop_Locations, Pick_Locations, Sender_Name, Sender_NIC, Collection_Image_1, Collection_Image_2, Collection_Image_3, Collection_Image_4,
            Collection_Date_Time, Collection_Remarks,
            Receiver_Name, Delivery_Image_1, Delivery_Image_2, Delivery_Image_3, Delivery_Image_4, Delivery_Remarks, Delivery_Date_Time, Receiver_NIC;

    public String getCourier_Id() {
        return Courier_Id;
    }

    public void setCourier_Id(String courier_Id) {
        Courier_Id = courier_Id;
    }

    public String getCourier_Type() {
        return Courier_Type;
    }

    public void setCourier_Type(String courier_Type) {
        Courier_Type = courier_Type;
    }

    public String getCourier_Weight() {
        return Courier_Weight;
    }

    public void setCourier_Weight(String courier_Weight) {
        Courier_Weight = courier_Weight;
    }

    public String getReceiver_Name_Book_Later() {
        return Receiver_Name_Book_Later;
    }

    public void setReceiver_Name_Book_Later(String receiver_Name_Book_Later) {
        Receiver_Name_Book_Later = receiver_Name_Book_Later;
    }

    public String getReceiver_Contact() {
        return Receiver_Contact;
    }

    public void setReceiver_Contact(String receiver_Contact) {
        Receiver_Contact = receiver_Contact;
    }

    public String getCourier_Remarks() {
        return Courier_Remarks;
    }

    public void setCourier_Remarks(String courier_Remarks) {
        Courier_Remarks = courier_Remarks;
    }

    public String getPassenger_Name() {
        return Passenger_Name;
    }

    public void setPassenger_Name(String passenger_Name) {
        Passenger_Name = passenger_Name;
    }

    public String getPassenger_Mobile_No() {
        return Passenger_Mobile_No;
    }

    public void setPassenger_Mobile_No(String passenger_Mobile_No) {
        Passenger_Mobile_No = passenger_Mobile_No;
    }

    public String getEstimated_Distance() {
        return Estimated_Distance;
    }

    public void setEstimated_Distance(String estimated_Distance) {
        Estimated_Distance = estimated_Distance;
    }

    public String getEstimated_Price() {
        return Estimated_Price;
    }

    public void setEstimated_Price(String estimated_Price) {
        Estimated_Price = estimated_Price;
    }

    public String getDrop_Locations() {
        return Drop_Locations;
    }

    public void setDrop_Locations(String drop_Locations) {
        Drop_Locations = drop_Locations;
    }

    public String getPick_Locations() {
        return Pick_Locations;
    }

    public void setPick_Locations(String pick_Locations) {
        Pick_Locations = pick_Locations;
    }

    // ------ Collection ---------------

    public String getSender_Name() {
        return Sender_Name;
    }

    public void setSender_Name(String sender_Name) {
        Sender_Name = sender_Name;
    }

    public String getSender_NIC() {
        return Sender_NIC;
    }

    public void setSender_NIC(String sender_NIC) {
        Sender_NIC = sender_NIC;
    }

    /**
     * Images use four numbered slots rather than an array. A fifth image would need a new field,
     * getter and setter, and empty slots simply stay null.
     */
    public String getCollection_Image_1() {
        return Collection_Image_1;
    }

    public void setCollection_Image_1(String collection_Image_1) {
        Collection_Image_1 = collection_Image_1;
    }

    public String getCollection_Image_2() {
        return Collection_Image_2;
    }

    public void setCollection_Image_2(String collection_Image_2) {
        Collection_Image_2 = collection_Image_2;
    }

    public String getCollection_Image_3() {
        return Collection_Image_3;
    }

    public void setCollection_Image_3(String collection_Image_3) {
        Collection_Image_3 = collection_Image_3;
    }

    public String getCollection_Image_4() {
        return Collection_Image_4;
    }

    public void setCollection_Image_4(String collection_Image_4) {
        Collection_Image_4 = collection_Image_4;
    }

    /**
     * The date and time are a plain string, so no format or time zone is enforced here.
     */
    public String getCollection_Date_Time() {
        return Collection_Date_Time;
    }

    public void setCollection_Date_Time(String collection_Date_Time) {
        Collection_Date_Time = collection_Date_Time;
    }

    // ----- Delivery -----
    public String getReceiver_Name() {
        return Receiver_Name;
    }

    public void setReceiver_Name(String receiver_Name) {
        Receiver_Name = receiver_Name;
    }

    /**
     * The four delivery image slots mirror the collection slots one for one, and each is
     * independent of the others.
     */
    public String getDelivery_Image_1() {
        return Delivery_Image_1;
    }

    public void setDelivery_Image_1(String delivery_Image_1) {
        Delivery_Image_1 = delivery_Image_1;
    }

    public String getDelivery_Image_2() {
        return Delivery_Image_2;
    }

    public void setDelivery_Image_2(String delivery_Image_2) {
        Delivery_Image_2 = delivery_Image_2;
    }

    public String getDelivery_Image_3() {
        return Delivery_Image_3;
    }

    public void setDelivery_Image_3(String delivery_Image_3) {
        Delivery_Image_3 = delivery_Image_3;
    }

    public String getDelivery_Image_4() {
        return Delivery_Image_4;
    }

    public void setDelivery_Image_4(String delivery_Image_4) {
        Delivery_Image_4 = delivery_Image_4;
    }

    public String getDelivery_Remarks() {
        return Delivery_Remarks;
    }

    public void setDelivery_Remarks(String delivery_Remarks) {
        Delivery_Remarks = delivery_Remarks;
    }

    /**
     * Like the collection time, this is a free-form string with no ordering check against
     * Collection_Date_Time.
     */
    public String getDelivery_Date_Time() {
        return Delivery_Date_Time;
    }

    public void setDelivery_Date_Time(String delivery_Date_Time) {
        Delivery_Date_Time = delivery_Date_Time;
    }

    public String getReceiver_NIC() {
        return Receiver_NIC;
    }

    public void setReceiver_NIC(String receiver_NIC) {
        Receiver_NIC = receiver_NIC;
    }

    /**
     * These accessors belong to the collection section but are declared last.
     */
    public String getCollection_Remarks() {
        return Collection_Remarks;
    }

    public void setCollection_Remarks(String collection_Remarks) {
        Collection_Remarks = collection_Remarks;
    }
}
