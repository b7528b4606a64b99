package com.beltelio.hbs;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Host part: as on a device, a receiver that an activity registered gets that activity as the context of onReceive
 * (Robolectric hands it the sender's context). Needs each activity's own context, as on a device: {@link #use()}
 * before the activities are built, {@link #done()} after the test.
 */
@Implements(BroadcastReceiver.class)
public class ReceiverContextShadow extends ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver real;

    static void use() {
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    static void done() {
        System.clearProperty("robolectric.createActivityContexts");
    }

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver == real) context = ReflectionHelpers.callInstanceMethod(w.context, "getOuterContext");
        }
        super.onReceive(context, intent, abort);
    }
}
