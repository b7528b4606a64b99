// Stand-in for the PayHere SDK, written for this project: the payer.
package lk.payhere.androidsdk.model;

import java.io.Serializable;

public class Customer implements Serializable {
    private String firstName, lastName, email, phone;
    private final Address address = new Address(), deliveryAddress = new Address();

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Address getAddress() {
        return address;
    }

    public Address getDeliveryAddress() {
        return deliveryAddress;
    }
}
