/*
 * Runs the Home buttons against StandInReader through ShadowReaderConnection and checks both the
 * reader's settings and the process-wide AllConfig. Each test starts a fresh activity, and the
 * reader is given a value first so that a Read visibly copies it.
 */
package com.melmetor.ezutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderConnection.class)
public class HomeJobsTest {
    AllConfig config = AllConfig.getAllConfig();

    @Test
    public void readShowsTheModelAndTheReadersValues() throws Exception {
        MainActivity activity = AppFixture.startWithReader();
        // The reader's MSA01 item 02 is set to 2 while its factory value is 0, so the Read below
        // must bring the 2 across.
        StandInReader.plugged.set("MSA01", "02", "2");

        StartApp.press(activity, "Read");
        assertEquals("Device ver.: EZ-STAND-IN 1.0", AppFixture.text(activity, R.id.text_devicename));
        assertTrue(AppFixture.drawer(activity).findItem(R.id.nav_c39).isVisible());
        assertEquals("2", config.getPrefValue("MSA0102", 0));
        // The reader holds an empty hex text for MSA01 item 07, which reads as N/A. MG017's #0D is
        // one byte, hence the length 1.
        assertEquals("N/A", config.getPrefValue("MSA0107", 0));
        assertEquals("#0D", config.getPrefValue("MG017", 1));
        assertEquals("1", config.getPrefValue("MG017", 0));
        // After a pause and resume the label still shows the synced state.
        AppFixture.controller.pause().resume();
        assertEquals("Config Synced", AppFixture.text(activity, R.id.txt_incircle));
    }

    @Test
    public void loadDefaultBringsTheFactoryValuesAndLeavesTheReader() throws Exception {
        MainActivity activity = AppFixture.startWithReader();
        StandInReader.plugged.set("MSA01", "02", "2");
        StartApp.press(activity, "Read");

        // Load default fills AllConfig with the factory value 0 while the reader keeps its 2.
        StartApp.press(activity, "Load default");
        assertEquals("0", config.getPrefValue("MSA0102", 0));
        assertArrayEquals(new String[]{"2"}, StandInReader.plugged.value("MSA01", "02"));
    }

    @Test
    public void resetRestoresTheReaderAndLoadsItAgain() throws Exception {
        MainActivity activity = AppFixture.startWithReader();
        StandInReader.plugged.set("MSA01", "02", "2");
        StartApp.press(activity, "Read");

        // Reset sends {M DEFW}, which puts the reader back to its factory values, and the config
        // then reads 0 as well.
        StartApp.press(activity, "Reset");
        assertArrayEquals(new String[]{"0"}, StandInReader.plugged.value("MSA01", "02"));
        assertEquals("0", config.getPrefValue("MSA0102", 0));
        assertTrue(StandInReader.plugged.received.contains("{M DEFW}"));
    }

    @Test
    public void writePutsTheChangedValuesIntoTheReader() throws Exception {
        MainActivity activity = AppFixture.startWithReader();
        StartApp.press(activity, "Read");
        config.setPrefValue("MSA0102", 0, "1");
        config.setPrefValue("MG017", 1, "#41#42");
        config.setPrefValue("MSA0107", 0, "#43");

        // Only the changed values are checked. The length 2 goes out before #41#42, MSA02's item
        // 07 stays empty, and the reader must also receive {M SAVE}.
        StartApp.press(activity, "Write");
        assertArrayEquals(new String[]{"1"}, StandInReader.plugged.value("MSA01", "02"));
        assertArrayEquals(new String[]{"2", "#41#42"}, StandInReader.plugged.value("MGA00", "17"));
        assertArrayEquals(new String[]{"#43"}, StandInReader.plugged.value("MSA01", "07"));
        assertArrayEquals(new String[]{""}, StandInReader.plugged.value("MSA02", "07"));
        assertTrue(StandInReader.plugged.received.contains("{M SAVE}"));
        assertEquals("The update is done", ShadowToast.getTextOfLatestToast());
        assertEquals("Config Synced", AppFixture.text(activity, R.id.txt_incircle));
        AppFixture.controller.pause().resume();
        assertEquals("Config Synced", AppFixture.text(activity, R.id.txt_incircle));
    }

    @Test
    public void writeWithNothingToSendOrWithTheReaderUnplugged() throws Exception {
        MainActivity activity = AppFixture.startWithReader();
        StartApp.press(activity, "Read");

        // With writeCmds empty, Write still ends with a done toast, in the text asserted below.
        config.writeCmds.clear();
        StartApp.press(activity, "Write");
        assertEquals("Writing..The update is done", ShadowToast.getTextOfLatestToast());
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Removing the only USB device makes the next Write fail with the read error.
        shadowOf(manager).removeUsbDevice(manager.getDeviceList().values().iterator().next());
        StartApp.press(activity, "Write");
        assertEquals("Read error, check USB connection or permission first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAReaderOrARead() throws Exception {
        MainActivity activity = AppFixture.start();

        // With no reader plugged in, Read fails, and Write refuses to run before any Read.
        StartApp.press(activity, "Read");
        assertEquals("Read error, check USB connection or permission first.", ShadowToast.getTextOfLatestToast());
        StartApp.press(activity, "Write");
        assertEquals("Read config first.", ShadowToast.getTextOfLatestToast());
    }
}
