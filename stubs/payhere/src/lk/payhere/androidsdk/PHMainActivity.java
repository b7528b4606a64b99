// Stand-in for the PayHere SDK, written for this project: no gateway is reachable, so every payment answers unpaid.
package lk.payhere.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import lk.payhere.androidsdk.model.InitRequest;
import lk.payhere.androidsdk.model.StatusResponse;

public class PHMainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InitRequest request = (InitRequest) getIntent().getSerializableExtra(PHConstants.INTENT_EXTRA_DATA);
        String order = request == null ? "none" : request.getOrderId();
        Intent result = new Intent();
        result.putExtra(PHConstants.INTENT_EXTRA_RESULT, new PHResponse<StatusResponse>(-1,
                "Order " + order + " not paid: no payment gateway at " + PHConfigs.baseUrl + " in this build", null));
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
