// Stand-in for the PayHere SDK, written for this project: the outcome of a payment; status 1 means paid.
package lk.payhere.androidsdk;

import java.io.Serializable;

public class PHResponse<T> implements Serializable {
    private final int status;
    private final String message;
    private final T data;

    public PHResponse(int status, String message, T data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return status == 1;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "PHResponse{status=" + status + ", message='" + message + "', data=" + data + "}";
    }
}
