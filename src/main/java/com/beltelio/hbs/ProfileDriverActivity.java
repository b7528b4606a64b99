package com.beltelio.hbs;

/** The driver's profile: the drawers open it for drivers, and it shows what ProfileActivity shows. */
public class ProfileDriverActivity extends ProfileActivity {
}
