package com.VelteRia.myapplication;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Part of the Android host (Robolectric): the paired printer's end of the Bluetooth socket. It
 * keeps every byte the app sends, where Robolectric's own pipe would stop the app once 1 KiB waits.
 */
@Implements(BluetoothSocket.class)
public class PrinterSocket extends ShadowBluetoothSocket {
    static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (received) {
                    received.write(b);
                }
            }
        };
    }
}
