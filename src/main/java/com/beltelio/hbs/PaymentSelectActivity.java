/*
 * Shows a payment-method choice with cash preselected and the debit option disabled, so the
 * card-entry panel starts hidden. Two check listeners keep the radio buttons exclusive and show
 * the card panel only while debit is checked.
 */
package com.beltelio.hbs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

public class PaymentSelectActivity extends AppCompatActivity {
    EditText etName,etCardNum,etCardMon,etCardYear,etCardCVV;
    LinearLayout layoutCard;
    Button btnUpdate;
    RadioButton rbDebit,rbCash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_select);
        findViewById(R.id.ivBack).setOnClickListener(view -> onBackPressed());
        etName=findViewById(R.id.etName);
        etCardNum=findViewById(R.id.etCardNum);
        etCardMon=findViewById(R.id.etCardMon);
        etCardYear=findViewById(R.id.etCardYear);
        etCardCVV=findViewById(R.id.etCardCVV);
        layoutCard=findViewById(R.id.layoutCard);
        btnUpdate=findViewById(R.id.btnUpdate);
        rbDebit=findViewById(R.id.rbDebit);
        rbCash=findViewById(R.id.rbCash);

        // With debit disabled and cash checked, the user can't reach the card panel by tapping;
        // the debit listener below is what would reveal it.
        rbDebit.setEnabled(false);
        rbCash.setChecked(true);
        layoutCard.setVisibility(View.GONE);
        // Each listener unchecks the other button by hand, so the buttons act as a pair. Both act
        // only when b is true, so the uncheck one triggers in the other button (b false) does
        // nothing more.
        rbCash.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                rbDebit.setChecked(false);
                layoutCard.setVisibility(View.GONE);
            }
        });
        rbDebit.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                rbCash.setChecked(false);
                layoutCard.setVisibility(View.VISIBLE);
            }
        });
    }

}
