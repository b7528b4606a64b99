// Stand-in for the PayHere SDK, written for this project: one line of what is paid for.
package lk.payhere.androidsdk.model;

import java.io.Serializable;

public class Item implements Serializable {
    private final String id, name;
    private final int quantity;

    public Item(String id, String name, int quantity) {
        this.id = id;
        this.name = name;
        this.quantity = quantity;
    }
}
