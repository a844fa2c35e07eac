/*
 * Part of the stand-in USB barcode reader (see StandInReader): a Robolectric shadow of
 * UsbDeviceConnection that hands the app's control transfers (HID Set_Report) to the plugged
 * reader and serves reads of its interrupt IN endpoint from it.
 */
package com.melmetor.ezutility;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        StandInReader.plugged.opened();
        return true;
    }

    @Implementation
    protected void close() {
        StandInReader.plugged.closed();
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        StandInReader.plugged.report(buffer, length);
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        try {
            return StandInReader.plugged.read(buffer, length, timeout);
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
