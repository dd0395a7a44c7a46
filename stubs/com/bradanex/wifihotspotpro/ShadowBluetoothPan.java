/*
 * Stand-in for the phone's Bluetooth PAN service, a device that Robolectric does not run: a
 * Robolectric shadow of the hidden android.bluetooth.BluetoothPan, named in robolectric.properties.
 * Building a BluetoothPan connects its listener later on the main looper, as the real service
 * connection does, and tethering is one state for the phone, kept per default adapter (which
 * Robolectric renews for each test).
 */
package com.bradanex.wifihotspotpro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Map;
import java.util.WeakHashMap;

@Implements(className = "android.bluetooth.BluetoothPan", isInAndroidSdk = false)
public class ShadowBluetoothPan {

    private static final Map<BluetoothAdapter, Boolean> tethering = new WeakHashMap<>();

    @RealObject
    private Object realPan;

    @Implementation(maxSdk = 30)
    protected void __constructor__(Context context, final BluetoothProfile.ServiceListener listener) {
        // The context is ignored and no service is bound; the listener just receives this
        // BluetoothPan as the PAN proxy once the main looper runs, so tests must idle it first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onServiceConnected(BluetoothProfile.PAN, (BluetoothProfile) realPan);
            }
        });
    }

    @Implementation
    protected void close() {
        // The stand-in holds no service binding to release.
    }

    @Implementation
    protected void setBluetoothTethering(boolean value) {
        tethering.put(BluetoothAdapter.getDefaultAdapter(), value);
    }

    @Implementation
    protected boolean isTetheringOn() {
        return Boolean.TRUE.equals(tethering.get(BluetoothAdapter.getDefaultAdapter()));
    }
}
