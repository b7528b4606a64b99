// Stand-in for the PayHere SDK, written for this project: the gateway's record of a payment.
package lk.payhere.androidsdk.model;

import java.io.Serializable;

public class StatusResponse implements Serializable {
    private long paymentNo;

    public long getPaymentNo() {
        return paymentNo;
    }

    public void setPaymentNo(long paymentNo) {
        this.paymentNo = paymentNo;
    }

    @Override
    public String toString() {
        return "StatusResponse{paymentNo=" + paymentNo + "}";
    }
}
