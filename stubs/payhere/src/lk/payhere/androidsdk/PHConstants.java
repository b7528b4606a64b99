// Stand-in for the PayHere SDK, written for this project: the intent extra keys.
package lk.payhere.androidsdk;

public final class PHConstants {
    public static final String INTENT_EXTRA_DATA = "ph_init_request";
    public static final String INTENT_EXTRA_RESULT = "ph_result";

    private PHConstants() {
    }
}
