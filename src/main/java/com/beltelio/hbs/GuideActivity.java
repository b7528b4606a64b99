/*
 * Supplies only the text. The layout and display come from TOCActivity through the body()
 * override.
 */
package com.beltelio.hbs;

/** The driver's user guide: a short text in TOCActivity's layout. */
public class GuideActivity extends TOCActivity {

    @Override
    CharSequence body() {
        // A plain string with a blank line between the four numbered steps and no styling spans.
        return "1. Go online with the status switch on the home screen to get ride requests.\n\n"
                + "2. Accept a request, drive to the pickup point and start the meter when the passenger is on board.\n\n"
                + "3. Stop the meter at the drop point and accept the passenger's payment.\n\n"
                + "4. Your earnings, messages and ratings are in the bottom bar.";
    }
}
