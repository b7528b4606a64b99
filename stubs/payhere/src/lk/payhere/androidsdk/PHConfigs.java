// Stand-in for the PayHere SDK, written for this project: the payment gateway address.
package lk.payhere.androidsdk;

public final class PHConfigs {
    static String baseUrl;

    private PHConfigs() {
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }
}
