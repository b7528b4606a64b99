package com.beltelio.hbs;

/** Driver registration: the passenger registration form, posted to REGISTER with Category "Driver". */
public class DriverRegActivity2 extends PassengerRegActivity {

    @Override
    protected String category() {
        return "Driver";
    }
}
