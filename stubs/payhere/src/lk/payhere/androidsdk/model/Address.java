// Stand-in for the PayHere SDK, written for this project: a postal address of the payer.
package lk.payhere.androidsdk.model;

import java.io.Serializable;

public class Address implements Serializable {
    private String address, city, country;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
