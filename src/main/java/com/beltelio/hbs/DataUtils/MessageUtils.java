/*
 * Holds five string values, each with one getter and one setter and no checks, so all are null
 * until set.
 */
package com.beltelio.hbs.DataUtils;

public class MessageUtils {

    /**
     * Image is a plain string. How it is loaded is left to the code that reads it.
     */
    private String Date, Message, Image, Title, Message_Id;

    public String getDate() {
        return Date;
    }

    public void setDate(String Date) {
        this.Date = Date;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String Message) {
        this.Message = Message;
    }

    public String getImage() {
        return Image;
    }

    public void setImage(String Image) {
        this.Image = Image;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    public String getMessage_Id() {
        return Message_Id;
    }

    public void setMessage_Id(String Message_Id) {
        this.Message_Id = Message_Id;
    }

}
