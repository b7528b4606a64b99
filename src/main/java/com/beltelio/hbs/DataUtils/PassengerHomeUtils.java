/*
 * Holds an id, icon, name and a boxed active flag for one home entry, each with a getter and
 * setter.
 */
package com.beltelio.hbs.DataUtils;

public class PassengerHomeUtils {

    private String Home_Id, Home_Icon, Home_Name;
    /**
     * A boxed Boolean that is null until set, so unboxing it, for example in an if condition,
     * throws NullPointerException.
     */
    private Boolean Is_Active;

    public Boolean getIs_Active() {
        return Is_Active;
    }

    public void setIs_Active(Boolean is_Active) {
        Is_Active = is_Active;
    }

    public String getHome_Name() {
        return Home_Name;
    }

    public void setHome_Name(String home_Name) {
        Home_Name = home_Name;
    }

    public String getHome_Icon() {
        return Home_Icon;
    }

    public void setHome_Icon(String home_Icon) {
        Home_Icon = home_Icon;
    }

    public String getHome_Id() {
        return Home_Id;
    }

    public void setHome_Id(String Home_Id) {
        this.Home_Id = Home_Id;
    }

}
