package com.beltelio.hbs;

/** Staff-driver registration: the passenger registration form, posted to REGISTER with Category "Staff_Driver". */
public class StaffRegActivity extends PassengerRegActivity {

    @Override
    protected String category() {
        return "Staff_Driver";
    }
}
