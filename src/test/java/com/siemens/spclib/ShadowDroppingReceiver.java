package com.siemens.spclib;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Robolectric delivers a broadcast to each receiver registered when it was sent, even one that
 * was unregistered before the delivery ran. Android drops such a delivery; so does this shadow.
 */
@Implements(BroadcastReceiver.class)
public class ShadowDroppingReceiver extends ShadowBroadcastReceiver {
    @RealObject BroadcastReceiver realReceiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == realReceiver) {
                super.onReceive(context, intent, abort);
                return;
            }
        }
    }
}
