/*
 * Tests MelmetorUsbLib and the older EzUsb against StandInReader. It covers how commands are cut
 * into 8-byte reports and what happens to a write made before USB permission. It also covers how
 * replies split over 8-byte reads are put back together and how the reader is found among other
 * devices.
 */
package com.melmetor.ezutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
public class MelmetorUsbLibTest {

    @Test
    public void commandsAreQueuedAsPaddedReportsAndShortOnesDropped() throws Exception {
        MainActivity activity = AppFixture.startWithReader();
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        MelmetorUsbLib usb = new MelmetorUsbLib(activity);
        // With isTransmitting set and conn opened by hand, the reports that WriteUSB builds are
        // left in inputs_bytes for the assertions.
        usb.isTransmitting = true;
        usb.conn = manager.openDevice(manager.getDeviceList().values().iterator().next());

        // The 12-byte command gives two 8-byte reports, the second being 1,1} padded with four
        // 0xFF bytes. The 7-byte {M SAV} adds no report.
        usb.WriteUSB("{MSA01?01,1}".getBytes());
        usb.WriteUSB("{M SAV}".getBytes());
        assertEquals(2, usb.inputs_bytes.size());
        assertArrayEquals("{MSA01?0".getBytes(), usb.inputs_bytes.get(0));
        byte ff = (byte) 0xFF;
        assertArrayEquals(new byte[]{'1', ',', '1', '}', ff, ff, ff, ff}, usb.inputs_bytes.get(1));
        // Fresh instances with no connection return -1 for the same command.
        assertEquals(-1, new MelmetorUsbLib(activity).WriteUSB("{M SAV}".getBytes()));
        assertEquals(-1, new EzUsb(activity).WriteUSB("{M SAV}".getBytes()));
    }

    @Test
    public void aWriteBeforePermissionGoesOutWithTheNextOne() throws Exception {
        MainActivity activity = AppFixture.startWithReader();
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        UsbDevice reader = manager.getDeviceList().values().iterator().next();
        MelmetorUsbLib usb = new MelmetorUsbLib(activity);
        List<String> replies = new CopyOnWriteArrayList<>();
        usb.setOnResponse(buffer -> replies.add(new String(buffer)));

        // With permission revoked the first write returns -1. Once permission is granted again,
        // the next write returns 0 and both replies come back in order, the earlier command's
        // reply first.
        shadowOf(manager).addOrUpdateUsbDevice(reader, false);
        assertEquals(-1, usb.WriteUSB("{M VER?}".getBytes()));
        shadowOf(manager).addOrUpdateUsbDevice(reader, true);
        assertEquals(0, usb.WriteUSB("{M SAVE}".getBytes()));
        StandInReader.settle();
        assertEquals(List.of("{M VER=EZ-STAND-IN 1.0}", "{M CMD WOK}"), replies);

        // EzUsb does the same: the value written without permission reaches the reader along with
        // the next one.
        EzUsb older = new EzUsb(activity);
        shadowOf(manager).addOrUpdateUsbDevice(reader, false);
        assertEquals(-1, older.WriteUSB("{MSA01?02,2}".getBytes()));
        shadowOf(manager).addOrUpdateUsbDevice(reader, true);
        assertEquals(0, older.WriteUSB("{MSA01?03,5}".getBytes()));
        StandInReader.settle();
        assertArrayEquals(new String[]{"2"}, StandInReader.plugged.value("MSA01", "02"));
        assertArrayEquals(new String[]{"5"}, StandInReader.plugged.value("MSA01", "03"));
    }

    @Test
    public void repliesSplitOverReadsArriveWhole() throws Exception {
        MainActivity activity = AppFixture.startWithReader();
        MelmetorUsbLib usb = new MelmetorUsbLib(activity);
        List<String> replies = new CopyOnWriteArrayList<>();
        usb.setOnResponse(buffer -> replies.add(new String(buffer)));

        // The 23-byte VER reply spans three 8-byte reads and still arrives as one buffer.
        usb.WriteUSB("{M VER?}".getBytes());
        StandInReader.settle();
        assertEquals(List.of("{M VER=EZ-STAND-IN 1.0}"), replies);
        usb.WriteUSB("{M ALL?}".getBytes());
        StandInReader.settle();
        // The header 034 counts 33 groups plus itself. With the VER reply that makes 35 replies in
        // all, and readProgress ends at 100.
        assertEquals("{M ALL 034}", replies.get(1));
        assertEquals("{MGA00?05,0;12,0;13,0;14,0;15,0;16,0;17,1,#0D;18,0,0;22,0}", replies.get(2));
        assertEquals(35, replies.size());
        assertEquals(100, usb.readProgress);
    }

    @Test
    public void theOlderEzUsbFindsTheSameReaderAndGetsItsReply() throws Exception {
        MainActivity activity = AppFixture.startWithReader();
        // A second HID device with another vendor and product ID, also with permission, must not
        // be chosen over the reader.
        UsbDevice other = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x222, 0x222, 0, 0, 0, "Other", "Keyboard",
                "1.0", new UsbConfiguration[0], "0002", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(other, true);
        EzUsb usb = new EzUsb(activity);
        List<String> replies = new CopyOnWriteArrayList<>();
        usb.setOnResponse(buffer -> replies.add(new String(buffer)));

        // EzUsb finds the reader, and the reader's single reply {MSA01 WOK} reaches the callback.
        assertTrue(usb.isDeviceExist());
        assertEquals(0, usb.WriteUSB("{MSA01?02,2}".getBytes()));
        StandInReader.settle();
        assertEquals(List.of("{MSA01 WOK}"), replies);
        assertArrayEquals(new String[]{"2"}, StandInReader.plugged.value("MSA01", "02"));
    }
}
